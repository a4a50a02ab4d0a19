/*
 * Declares an empty public class with no fields or methods.
 */
package alarm.stock;

public class Url {
}
