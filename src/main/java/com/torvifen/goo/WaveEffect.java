/*
 * Holds a wave's centre X, Y and its Radius. Note that the constructor takes the radius first.
 */
package com.torvifen.goo;

public class WaveEffect {
	public float X;
	public float Y;
	public float Radius;
	
	public WaveEffect(float radius, float x, float y)
	{
		Radius=radius; X=x; Y=y;
	}
}
