/*
 * Declares a public font-package class with no fields or methods.
 */
package org.wellarel.font;

public class TrueType
{
}
