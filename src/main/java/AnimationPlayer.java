/**
 * Plays an animation stored in the owner's bankTable, where the animation id leads to a list of
 * frame ids and each frame id to a duration. Call start before advance or drawFrame, because start
 * sets the list index and the starting frame. advance adds elapsed time scaled by speedScale, a
 * 16.16 fixed-point factor. It then moves through frames whose durations have run out, and stops
 * on the end frame of a non-looping animation. drawFrame draws the current frame through the
 * owner, mirrored if asked.
 */
final class AnimationPlayer
{	
	boolean reversed;
	boolean looping;
	boolean active;
	short startIndex;
	byte frameIndex;
	short frameTime;
	int speedScale;
	short startFrame;
	byte lastFrame;
	
	private final GameEngine owner;
	private AnimationPlayer(GameEngine owner)
	{
		this.owner = owner;
	}
	
	final void stop()
	{
		active = false;
		lastFrame = -1;
	}
	
	final void drawFrame(int x, int y, boolean flipH)
	{
		int frame = owner.readShort(startIndex, frameIndex);
		
		if(flipH)
		{
			owner.drawChildrenMirrored(frame, x, y, lastFrame);
		}
		else
		{
			owner.drawChildren(frame, x, y, lastFrame);
		}
	
	}
	
	final void start(int animID, boolean looping, boolean reversed)
	{
		startFrame = (short)animID;

		// The upper 16 bits of the animation's bank entry hold the bank index of its frame list.
		startIndex = (short)((owner.bankTable[animID] >> 16) & 0xFFFF);

		this.looping = looping;
		this.reversed = reversed;

		active = true;
		// 65536 is 1.0 in 16.16 fixed point, so dt passes through unscaled.
		speedScale = 65536;
		frameTime = 0;
		frameIndex = 0;
		
		if(reversed)
		{
			// A reversed animation starts on its last frame; the frame count is in the upper half
			// of the list's first entry.
			frameIndex = (byte)((((owner.bankTable[startIndex] >> 16) & 0xFFFF) - 1));
		}
	}
	
	final void advance(int dt, boolean forceAll)
	{
		if(active)
		{
			short nFrames = (short)((owner.bankTable[startIndex] >> 16) & 0xFFFF);
			
			// For example, dt 50 at speedScale 32768 adds 25.
			frameTime += (dt * speedScale) >> 16;
			
			while(active)
			{
				int iFrame = owner.readShort(startIndex, frameIndex);
				// The frame id's own bank entry is its duration.
				int frameDur = owner.bankTable[iFrame];

				if(frameTime < frameDur)
				{
					break;
				}

				frameTime -= frameDur;

				if(!forceAll)
				{
					// cap the carried-over time
					if(frameTime > 500)
					{
						frameTime = 500;
					}
				}
				
				if(reversed)
				{
					if(--frameIndex < 0)
					{
						frameIndex = (byte)(nFrames - 1);
						// A non-looping reversed animation rests on frame 0 and deactivates.
						if(!looping)
						{
							frameIndex = 0;
							active = false;
							break;
						}
					}
				}
				else
				{
					if(++frameIndex >= nFrames)
					{
						frameIndex = 0;
						if(!looping)
						{
							// A non-looping forward animation rests on its last frame and
							// deactivates.
							frameIndex = (byte)(nFrames - 1);
							active = false;
							break;
						}
					}
				}
				
				if(!forceAll)
				{
					// advance a single frame at a time
					break;
				}
			}
		}
		else
		{
			// An inactive player keeps its time at zero instead of building it up.
			frameTime = 0;
		}
	}

	AnimationPlayer(GameEngine owner, AccessTag tag)
	{
		this(owner);
	}
}
