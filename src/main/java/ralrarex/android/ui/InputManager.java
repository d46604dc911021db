package ralrarex.android.ui;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.HashMap;

import ralrarex.android.asset.AssetLocator;

/**
 * Input of the game thread: latches the keys once a tick. Also the sound: channel 0 plays the
 * music (asset "bgm<id>.ogg", looped), channel 1 the sound effects (asset "se<id>.ogg"). A
 * missing sound asset plays nothing.
 */
public final class InputManager
{
	private static InputManager instance;

	/** Volume 0-255 and mute of each channel **/
	private int[] volumes = { 255, 255 };
	private boolean[] muted = new boolean[2];

	private MediaPlayer music;
	private int musicId = -1;
	private SoundPool effects;
	/** Sound pool ids of the effects loaded; 0 for one whose asset is missing **/
	private HashMap<Integer, Integer> effectIds = new HashMap<Integer, Integer>();

	private InputManager()
	{
	}

	public static synchronized InputManager getInstance()
	{
		if (instance == null)
		{
			instance = new InputManager();
		}
		return instance;
	}

	/** Takes the keys pressed since the last poll. **/
	public final void poll()
	{
		GameCanvas.getInstance().latchKeys();
	}

	/** Forgets every key, held or pending. **/
	public final void clear()
	{
		GameCanvas.getInstance().clearKeys();
	}

	/** The level 0-255 of a channel; the music takes it at once. **/
	public final synchronized void setVolume(int channel, int level)
	{
		this.volumes[channel] = Math.max(0, Math.min(255, level));
		if (channel == 0 && this.music != null)
		{
			float v = this.volumes[0] / 255f;
			this.music.setVolume(v, v);
		}
	}

	/** Mutes a channel from the next apply(). **/
	public final synchronized void setMuted(int channel, boolean mute)
	{
		this.muted[channel] = mute;
	}

	/** Applies the volumes and mutes: the music pauses while muted and goes on after. **/
	public final synchronized void apply()
	{
		if (this.music == null)
		{
			return;
		}
		float v = this.volumes[0] / 255f;
		this.music.setVolume(v, v);
		if (this.muted[0] && this.music.isPlaying())
		{
			this.music.pause();
		}
		else if (!this.muted[0] && !this.music.isPlaying())
		{
			this.music.start();
		}
	}

	private static AssetFileDescriptor openAsset(String name)
	{
		String[] paths = AssetLocator.candidatePaths(name);
		for (int i = 0; i < paths.length; i++)
		{
			try
			{
				return IApplication.getInstance().getAssets().openFd(paths[i]);
			}
			catch (Exception e)
			{
				// not at this path
			}
		}
		return null;
	}

	/** Plays sound effect id once on channel 1. **/
	public final synchronized void playSound(int id)
	{
		if (this.muted[1] || this.volumes[1] == 0)
		{
			return;
		}
		if (this.effects == null)
		{
			this.effects = new SoundPool.Builder().setMaxStreams(4)
					.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build()).build();
			this.effects.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
			{
				public void onLoadComplete(SoundPool pool, int sampleId, int status)
				{
					if (status == 0)
					{
						float v = volumes[1] / 255f;
						pool.play(sampleId, v, v, 1, 0, 1f);
					}
				}
			});
		}
		Integer loaded = this.effectIds.get(Integer.valueOf(id));
		if (loaded == null)
		{
			// Loading plays it once it is ready.
			AssetFileDescriptor fd = openAsset("se" + id + ".ogg");
			this.effectIds.put(Integer.valueOf(id), Integer.valueOf(fd == null ? 0 : this.effects.load(fd, 1)));
			close(fd);
		}
		else if (loaded.intValue() != 0)
		{
			float v = this.volumes[1] / 255f;
			this.effects.play(loaded.intValue(), v, v, 1, 0, 1f);
		}
	}

	/** Plays music id looped on channel 0, in place of the music playing. **/
	public final synchronized void playMusic(int id)
	{
		// The same music goes on; a missing asset is not looked for again each tick.
		if (id == this.musicId)
		{
			return;
		}
		if (this.music != null)
		{
			this.music.release();
			this.music = null;
		}
		this.musicId = id;
		AssetFileDescriptor fd = openAsset("bgm" + id + ".ogg");
		if (fd == null)
		{
			return;
		}
		MediaPlayer p = new MediaPlayer();
		try
		{
			p.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			p.setLooping(true);
			p.prepare();
			this.music = p;
			apply();
		}
		catch (Exception e)
		{
			// an unreadable asset plays nothing
			p.release();
		}
		close(fd);
	}

	/** The player and the pool keep what they read: the asset's descriptor is closed after. **/
	private static void close(AssetFileDescriptor fd)
	{
		try
		{
			if (fd != null)
			{
				fd.close();
			}
		}
		catch (Exception e)
		{
			// nothing left to release
		}
	}
}
