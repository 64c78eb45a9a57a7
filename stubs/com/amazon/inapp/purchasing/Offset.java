/*
 * Stand-in for Amazon's in-app purchasing SDK (a billing service that can't be had here).
 */
package com.amazon.inapp.purchasing;

/**
 * Where a page of purchase updates starts; the stand-in's updates have one page only.
 */
public class Offset {
}
