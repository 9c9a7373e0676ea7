/*
 * Holds a cached byte array together with a long date value.
 */
package mhe.mhenv_ymo;

public class http_cache_item {
	byte data[] = null;
	long date;
}
