/*
 * Six named modes, declared in the order Wave to Freeze.
 */
package com.torvifen.goo;

public enum GooMode {
	Wave,
	Rubber,
	Displacement,
	RubberStatic,
	Play,
	Freeze;
}
