/*
 * Public-field holder: an IntBuffer, a timestamp defaulting to zero, and isBack defaulting true.
 */
package bean;

import java.nio.IntBuffer;

public class RGBFrame
{
	public IntBuffer rgbBuffer;
	public long timestamp = 0;
	public boolean isBack = true;
}
