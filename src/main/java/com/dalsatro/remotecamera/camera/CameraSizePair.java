package com.dalsatro.remotecamera.camera;

public class CameraSizePair {

    public int width;
    public int height;
    
	public CameraSizePair(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Two pairs are equal only when both width and height match.
	 */
	public boolean equals(Object other)
	{
	    if (other == null)
	    	return false;
	    if (!(other instanceof CameraSizePair))
	      return false;
	    CameraSizePair pair = (CameraSizePair) other;
	    if ((width != pair.width) ||
	    (height != pair.height))
	      return false;
	    return true;
	}

	/**
	 * Equal pairs give equal hash codes.
	 */
	public int hashCode()
	{
	    return 31 * width + height;
	}
}
