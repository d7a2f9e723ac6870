/*
 * Declares an empty final class with no fields or methods.
 */
package jp.zalvilio.padEN;

public final class Constants{
}
