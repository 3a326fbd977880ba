/*
 * Holds a drag from an old point to a new one. DX and DY give new minus old, and Time starts at 0.
 */
package com.torvifen.goo;

public class RubberEffect {
	public float OldX;
	public float OldY;
	public float NewX;
	public float NewY;
	public float Time;
	
	public float DX() { return NewX-OldX; }
	public float DY() { return NewY-OldY; }
	
	public RubberEffect(float oldx, float oldy, float newx, float newy)
	{
		OldX=oldx; OldY=oldy; NewX=newx; NewY=newy; Time=0f;
	}
	
}
