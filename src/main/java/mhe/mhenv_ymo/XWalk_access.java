/*
 * Declares an empty public class with no fields or methods.
 */
package mhe.mhenv_ymo;

public class XWalk_access {
}
