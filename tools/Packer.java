import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Build-time packer: each folder given becomes &lt;out&gt;/&lt;folder name&gt;.dat in the format
 * ralrarex.android.data.DataArchive reads (big-endian ints): header (ignored), data size, count,
 * count x (length, name bytes), count x offset, count x size, count x flag (0 = stored), then the
 * data, where each entry is its 4-byte length followed by its bytes. Only the files directly in
 * the folder become entries; subfolders (img/) hold the sources they name.
 * A file "x.png.txt" is drawn and stored as "x.png": a line "width height", then one line per
 * filled box "x y width height RRGGBB[AA]"; lines starting with # are skipped.
 * Sprite data for ralrarex.android.ui.SpriteSet (ints big-endian, see its javadoc):
 * - "img*.inf.txt" is stored as "img*.inf", the images: one line per image, "path [mirror w]",
 *   the path (relative to the folder) of a box list as above; mirror w flips each w pixel wide
 *   column of it in place (the image Sprite.drawVariant(.., 1) takes for the one before).
 * - any other "*.inf.txt" is stored as "*.inf", the sprites, one line each:
 *   sprite [label]                   starts the next sprite
 *   frame [i x y w h ox oy]          starts a frame of it, with that part if given
 *   part i x y w h ox oy             adds a part: image i, source box x y w h, drawn at ox oy
 *   marker [ox oy]                   adds a marker part (image -99, not drawn) at ox oy
 *   frames n i x y w h ox oy dx dy   adds n frames of one part, the source box moving dx dy each
 *   copies n                         adds n copies of the sprite before
 *   include path                     the lines of that file (relative to this one)
 *   A part's number ([0]) is its place in the frame.
 *
 * Usage: java tools/Packer.java &lt;out dir&gt; &lt;folder&gt;...
 */
public class Packer
{
	public static void main(String[] args) throws IOException
	{
		System.setProperty("java.awt.headless", "true");
		File out = new File(args[0]);
		out.mkdirs();
		for (int i = 1; i < args.length; i++)
		{
			File dir = new File(args[i]);
			Files.write(new File(out, dir.getName() + ".dat").toPath(), pack(dir));
		}
	}

	static byte[] pack(File dir) throws IOException
	{
		File[] files = dir.listFiles(File::isFile);
		Arrays.sort(files);
		List<String> names = new ArrayList<>();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(data);
		List<int[]> places = new ArrayList<>();
		for (File f : files)
		{
			String name = f.getName();
			byte[] bytes = Files.readAllBytes(f.toPath());
			if (name.endsWith(".png.txt"))
			{
				name = name.substring(0, name.length() - 4);
				bytes = png(draw(new String(bytes, StandardCharsets.UTF_8)));
			}
			else if (name.endsWith(".inf.txt"))
			{
				name = name.substring(0, name.length() - 4);
				bytes = name.startsWith("img") ? images(f) : sprites(f);
			}
			names.add(name);
			places.add(new int[] { d.size(), bytes.length });
			d.writeInt(bytes.length);
			d.write(bytes);
		}
		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		DataOutputStream a = new DataOutputStream(archive);
		a.writeInt(0);
		a.writeInt(d.size());
		a.writeInt(names.size());
		for (String name : names)
		{
			byte[] b = name.getBytes(StandardCharsets.UTF_8);
			a.writeInt(b.length);
			a.write(b);
		}
		for (int[] p : places)
		{
			a.writeInt(p[0]);
		}
		for (int[] p : places)
		{
			a.writeInt(p[1]);
		}
		a.write(new byte[names.size()]);
		data.writeTo(a);
		return archive.toByteArray();
	}

	/** An image from the box list described above. */
	static BufferedImage draw(String text)
	{
		BufferedImage image = null;
		Graphics2D g = null;
		for (String line : text.split("\n"))
		{
			String[] v = line.trim().split("\\s+");
			if (v[0].isEmpty() || v[0].startsWith("#"))
			{
				continue;
			}
			if (image == null)
			{
				image = new BufferedImage(Integer.parseInt(v[0]), Integer.parseInt(v[1]), BufferedImage.TYPE_INT_ARGB);
				g = image.createGraphics();
				continue;
			}
			int c = (int) Long.parseLong(v[4], 16);
			g.setColor(v[4].length() > 6 ? new Color(c >>> 24, (c >> 16) & 255, (c >> 8) & 255, c & 255) : new Color(c));
			g.fillRect(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]), Integer.parseInt(v[3]));
		}
		return image;
	}

	static byte[] png(BufferedImage image) throws IOException
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	/** The words of each line of f, comments left out and include lines replaced. */
	static List<String[]> lines(File f) throws IOException
	{
		List<String[]> lines = new ArrayList<>();
		for (String line : Files.readAllLines(f.toPath()))
		{
			String[] v = line.trim().split("\\s+");
			if (v[0].equals("include"))
			{
				lines.addAll(lines(new File(f.getParentFile(), v[1])));
			}
			else if (!v[0].isEmpty() && !v[0].startsWith("#"))
			{
				lines.add(v);
			}
		}
		return lines;
	}

	static byte[] images(File f) throws IOException
	{
		List<String[]> lines = lines(f);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(lines.size());
		for (String[] v : lines)
		{
			BufferedImage image = draw(Files.readString(new File(f.getParentFile(), v[0]).toPath()));
			for (int w = v.length > 2 ? Integer.parseInt(v[2]) : 0, x = 0; w > 0 && x + w <= image.getWidth(); x += w)
			{
				for (int y = 0; y < image.getHeight(); y++)
				{
					for (int i = 0; i < w / 2; i++)
					{
						int left = image.getRGB(x + i, y);
						image.setRGB(x + i, y, image.getRGB(x + w - 1 - i, y));
						image.setRGB(x + w - 1 - i, y, left);
					}
				}
			}
			byte[] png = png(image);
			d.writeInt(png.length);
			d.write(png);
		}
		return b.toByteArray();
	}

	static byte[] sprites(File f) throws IOException
	{
		List<List<List<int[]>>> sprites = new ArrayList<>();
		List<List<int[]>> s = null;
		for (String[] v : lines(f))
		{
			int[] n = new int[v[0].equals("sprite") ? 0 : v.length - 1];
			for (int i = 0; i < n.length; i++)
			{
				n[i] = Integer.parseInt(v[i + 1]);
			}
			switch (v[0])
			{
			case "sprite":
				sprites.add(s = new ArrayList<>());
				break;
			case "copies":
				for (int i = 0; i < n[0]; i++)
				{
					sprites.add(s);
				}
				break;
			case "frames":
				for (int i = 0; i < n[0]; i++)
				{
					s.add(new ArrayList<>(List.of(new int[] { 0, n[1], n[2] + i * n[8], n[3] + i * n[9], n[4], n[5], n[6], n[7] })));
				}
				break;
			case "frame":
				s.add(new ArrayList<>());
				if (n.length == 0)
				{
					break;
				}
			case "part":
				s.get(s.size() - 1).add(new int[] { 0, n[0], n[1], n[2], n[3], n[4], n[5], n[6] });
				break;
			case "marker":
				s.get(s.size() - 1).add(new int[] { 0, -99, 0, 0, 0, 0, n.length > 0 ? n[0] : 0, n.length > 1 ? n[1] : 0 });
				break;
			default:
				throw new IOException(f + ": " + String.join(" ", v));
			}
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(sprites.size());
		for (List<List<int[]>> sprite : sprites)
		{
			d.writeInt(sprite.size());
			for (List<int[]> frame : sprite)
			{
				d.writeInt(frame.size());
				for (int p = 0; p < frame.size(); p++)
				{
					int[] part = frame.get(p);
					d.writeInt(p);
					for (int k = 1; k < 8; k++)
					{
						d.writeInt(part[k]);
					}
				}
			}
		}
		return b.toByteArray();
	}
}
