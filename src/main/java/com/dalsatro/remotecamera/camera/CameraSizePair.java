package com.dalsatro.remotecamera.camera;

public class CameraSizePair {

    public int first;
    public int second;
    
	public CameraSizePair(int first, int second) {
		super();

		this.first = first;
		this.second = second;
	}

	/**
	 * Two pairs are equal only when both first and second match.
	 */
	public boolean equals(Object other)
	{
	    if (other == null)
	    	return false;
	    if (!(other instanceof CameraSizePair))
	      return false;
	    CameraSizePair pair = (CameraSizePair) other;
	    if ((first != pair.first) ||
	    (second != pair.second))
	      return false;
	    return true;
	}
}
