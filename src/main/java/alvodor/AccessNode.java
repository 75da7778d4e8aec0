/*
 * Declares an empty public class with no fields or methods.
 */
package alvodor;

public class AccessNode
{
}
