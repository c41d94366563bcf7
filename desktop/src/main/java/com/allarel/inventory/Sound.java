package com.allarel.inventory;

/**
 * A sound device (Win32_SoundDevice).
 */
public class Sound extends Component
{
	public Sound()
	{
	}
}
