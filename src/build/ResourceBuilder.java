import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Build step: turns the readable sources in src/main/data into the game's binary resources, each
 * written as res/ID under the output folder (the platform reads resource ID from /res/ID).
 *
 * flow.txt     the screen-flow table, resource 0x1001a
 * commands.txt the soft-key table, resource 0x8003F
 * links.txt    the more-games link grid, resource 0x40027
 * art.txt      the placeholder images (PNG), sprite clips (Sprite2 format), sounds (WAV) and font data
 *
 * Run: java src/build/ResourceBuilder.java src/main/data target/generated-resources
 */
public class ResourceBuilder
{
	/**
	 * The res folder under the output folder; main sets it before the first write, which resolves
	 * every id against it.
	 */
	static File out;

	public static void main(String[] args) throws IOException
	{
		File in = new File(args[0]);
		// The jar path then reads /res/ID, the path Device.loadResource asks for.
		out = new File(args[1], "res");
		out.mkdirs();
		write(0x1001a, flow(lines(new File(in, "flow.txt"))));
		write(0x8003F, commands(lines(new File(in, "commands.txt"))));
		write(0x40027, links(lines(new File(in, "links.txt"))));
		art(lines(new File(in, "art.txt")));
	}

	static List<String[]> lines(File f) throws IOException
	{
		List<String[]> result = new ArrayList<>();

		for (String line : Files.readAllLines(f.toPath()))
		{
			// A '#' ends the useful part of any line, so no token can hold '#'; lines left empty
			// are dropped, so every kept array has a t[0].
			int hash = line.indexOf('#');
			line = (hash >= 0 ? line.substring(0, hash) : line).trim();

			if (!line.isEmpty())
			{
				// Tokens split at runs of whitespace, so a token never holds a space.
				result.add(line.split("\\s+"));
			}
		}

		return result;
	}

	static void write(int id, byte[] data) throws IOException
	{
		Files.write(new File(out, Integer.toString(id)).toPath(), data);
	}

	static int num(String s)
	{
		// "-" is -1, "0x" marks hex, and anything else is decimal: "0x1f" and "31" both give 31.
		return s.equals("-") ? -1 : s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
	}

	/**
	 * A media token is "-" (none) or "id:type"; type 2 makes it a sprite clip, 1 an image.
	 */
	static void media(DataOutputStream d, String token) throws IOException
	{
		// Both forms write five bytes (an int id and a type byte), so a media field has the same
		// width whether set or not.
		if (token.equals("-"))
		{
			d.writeInt(-1);
			d.writeByte(0);
		}
		else
		{
			// A token without ':' has no p[1] and stops the build with an exception.
			String[] p = token.split(":");
			d.writeInt(num(p[0]));
			d.writeByte(num(p[1]));
		}
	}

	/**
	 * flow.txt:
	 *   targets T0 T1 ...           node of each target index (-1 stays), may repeat
	 *   start N                     first node
	 *   list N KIND ORIENT FLAGS STYLE TITLE MEDIA TFLAGS KEY TARGET KEY TARGET
	 *     item TEXT M M M TARGET                      (kind 0)
	 *     option TEXT M M M M COUNT TEXT.. M.. TARGET (kind 1)
	 *     value TEXT M M M M MIN MAX TARGET           (kind 2)
	 *     text TEXT M                                 (kind 4)
	 *     count N                     the item count of a list that stores one item and repeats it
	 *   choice N KIND TARGET ...
	 *   extra N KIND TRUE-TARGET FALSE-TARGET
	 * Nodes come in order: lists, then choices, then extras. A target of "-" is none (0xFF).
	 */
	static byte[] flow(List<String[]> src) throws IOException
	{
		List<Integer> targets = new ArrayList<>();
		List<ByteArrayOutputStream> nodes = new ArrayList<>();
		List<Integer> kinds = new ArrayList<>();
		int lists = 0, choices = 0, extras = 0, start = 0;
		DataOutputStream node = null;
		ByteArrayOutputStream items = null;
		int itemCount = 0;
		int repeated = -1;
		byte[] listHead = null;

		for (String[] t : src)
		{
			// Any line that cannot belong to a list closes the open one. A list is written only
			// here or at the end, because its leading count byte is known only after its items.
			if (!t[0].equals("item") && !t[0].equals("option") && !t[0].equals("value") && !t[0].equals("text")
				&& !t[0].equals("count") && listHead != null)
			{
				closeList(nodes, listHead, repeated >= 0 ? repeated : itemCount, items);
				listHead = null;
			}

			switch (t[0])
			{
				case "targets":
					for (int i = 1; i < t.length; i++)
					{
						targets.add(num(t[i]));
					}
					break;

				case "start":
					start = num(t[1]);
					break;

				case "list":
				{
					// The step above has already closed any open list, so the node number must
					// equal the number of nodes written so far.
					check(t, nodes.size() + (listHead != null ? 1 : 0));
					// KIND goes to the kind table after the header, not into the node.
					kinds.add(num(t[2]));
					ByteArrayOutputStream head = new ByteArrayOutputStream();
					DataOutputStream d = new DataOutputStream(head);
					// Head layout: ORIENT, FLAGS and STYLE bytes, the TITLE int, MEDIA (5 bytes),
					// then TFLAGS, KEY, TARGET, KEY and TARGET bytes, 17 bytes in all.
					d.writeByte(num(t[3]));
					d.writeByte(num(t[4]));
					d.writeByte(num(t[5]));
					d.writeInt(num(t[6]));
					media(d, t[7]);
					d.writeByte(num(t[8]));
					d.writeByte(num(t[9]));
					d.writeByte(num(t[10]));
					d.writeByte(num(t[11]));
					d.writeByte(num(t[12]));
					listHead = head.toByteArray();
					items = new ByteArrayOutputStream();
					node = new DataOutputStream(items);
					itemCount = 0;
					repeated = -1;
					lists++;
					break;
				}

				case "item":
					// An item takes 21 bytes: kind, text int, three media of 5 bytes each, and the
					// target.
					node.writeByte(0);
					node.writeInt(num(t[1]));
					media(node, t[2]);
					media(node, t[3]);
					media(node, t[4]);
					node.writeByte(num(t[5]));
					itemCount++;
					break;

				case "option":
				{
					node.writeByte(1);
					node.writeInt(num(t[1]));
					int k = 2;
					for (int i = 0; i < 4; i++)
					{
						media(node, t[k++]);
					}
					// COUNT text ids follow, then COUNT media, then the target. With COUNT 2 the
					// target is t[11].
					int n = num(t[k++]);
					node.writeByte(n);
					for (int i = 0; i < n; i++)
					{
						node.writeInt(num(t[k++]));
					}
					for (int i = 0; i < n; i++)
					{
						media(node, t[k++]);
					}
					node.writeByte(num(t[k]));
					itemCount++;
					break;
				}

				case "value":
					node.writeByte(2);
					node.writeInt(num(t[1]));
					for (int i = 2; i < 6; i++)
					{
						media(node, t[i]);
					}
					node.writeByte(num(t[6]));
					node.writeByte(num(t[7]));
					node.writeByte(num(t[8]));
					itemCount++;
					break;

				case "count":
					// Only the stored count changes; the items already written stay, and the last
					// count line of a list wins.
					repeated = num(t[1]);
					break;

				case "text":
					node.writeByte(4);
					node.writeInt(num(t[1]));
					media(node, t[2]);
					itemCount++;
					break;

				case "choice":
				case "extra":
				{
					// No list is open here, because the first step of the loop has closed it.
					check(t, nodes.size());
					kinds.add(num(t[2]));
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					if (t[0].equals("choice"))
					{
						// A choice starts with the number of its targets: "choice 5 0 1 2" gives
						// 2. An extra has no such byte.
						b.write(t.length - 3);
						choices++;
					}
					else
					{
						extras++;
					}
					for (int i = 3; i < t.length; i++)
					{
						// The mask turns "-" (-1) into 0xFF, the "none" target.
						b.write(num(t[i]) & 0xff);
					}
					nodes.add(b);
					break;
				}

				default:
					throw new IOException("flow.txt: unknown line " + String.join(" ", t));
			}
		}

		if (listHead != null)
		{
			// The last list of the file has no following line to close it.
			closeList(nodes, listHead, repeated >= 0 ? repeated : itemCount, items);
		}

		ByteArrayOutputStream all = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(all);
		// Layout: target count, a u16 per target, a zero byte, the three group counts, one kind
		// per node, a u16 offset per node, the start node, then the node bodies.
		d.writeByte(targets.size());
		for (int target : targets)
		{
			d.writeShort(target);
		}
		d.writeByte(0);
		// Only group sizes are stored, so file order alone decides whether a node counts as a
		// list, a choice or an extra.
		d.writeByte(lists);
		d.writeByte(choices);
		d.writeByte(extras);
		for (int kind : kinds)
		{
			d.writeByte(kind);
		}
		// Offsets count from the start of the resource: the header so far, the offsets themselves
		// and the start byte. With 2 targets and 3 nodes the header is 1 + 4 + 1 + 3 + 3 = 12;
		// adding 6 + 1 puts the first node at 19.
		int offset = all.size() + 2 * nodes.size() + 1;
		for (ByteArrayOutputStream n : nodes)
		{
			d.writeShort(offset);
			offset += n.size();
		}
		d.writeByte(start);
		for (ByteArrayOutputStream n : nodes)
		{
			n.writeTo(all);
		}
		// Offsets must stay within 0x7fff and the target count has only one byte. The checks come
		// after writing because the sizes are known only then.
		if (all.size() > 0x7fff || targets.size() > 255)
		{
			throw new IOException("flow.txt: table too large");
		}
		return all.toByteArray();
	}

	static void check(String[] t, int expected) throws IOException
	{
		// Node numbers must run 0, 1, 2, ... in file order; each line states its number so a node
		// placed wrong is caught.
		if (num(t[1]) != expected)
		{
			throw new IOException("flow.txt: node " + t[1] + " out of order, expected " + expected);
		}
	}

	static void closeList(List<ByteArrayOutputStream> nodes, byte[] head, int count, ByteArrayOutputStream items)
		throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The count takes one byte.
		b.write(count);
		b.write(head);
		items.writeTo(b);
		nodes.add(b);
	}

	/**
	 * commands.txt: "command ID LABEL-TEXT ICON-IMAGE FLAGS" (flag 1 = right soft key).
	 */
	static byte[] commands(List<String[]> src) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// A count byte, then 10 bytes per line: id byte, label int, icon int, flags byte. The
		// first token is not checked.
		d.writeByte(src.size());
		for (String[] t : src)
		{
			d.writeByte(num(t[1]));
			d.writeInt(num(t[2]));
			d.writeInt(num(t[3]));
			d.writeByte(num(t[4]));
		}
		return b.toByteArray();
	}

	/**
	 * links.txt: "link TEXT TITLE HINT-IMAGE ICON-IMAGE" per page.
	 */
	static byte[] links(List<String[]> src) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// A count byte, then four ints (16 bytes) per page.
		d.writeByte(src.size());
		for (String[] t : src)
		{
			for (int i = 1; i <= 4; i++)
			{
				d.writeInt(num(t[i]));
			}
		}
		return b.toByteArray();
	}

	/**
	 * art.txt:
	 *   image W H RGB ID...          a blank PNG of one colour
	 *   sprite W H RGB PARTS MS ID... a clip of PARTS parts of MS ms each: a filled box, its shade
	 *                                 stepping per part, outlined, with the origin at its centre
	 *   sound MS ID...               a silent 8 kHz WAV
	 *   fontdata ID...               font data with no glyphs (the system font draws)
	 */
	static void art(List<String[]> src) throws IOException
	{
		for (String[] t : src)
		{
			switch (t[0])
			{
				case "image":
					for (int i = 4; i < t.length; i++)
					{
						// RGB is always hex, written without 0x. Each id after the fixed fields
						// gets its own copy.
						write(num(t[i]), png(num(t[1]), num(t[2]), Integer.parseInt(t[3], 16)));
					}
					break;

				case "sprite":
					for (int i = 6; i < t.length; i++)
					{
						write(num(t[i]), clip(num(t[1]), num(t[2]), Integer.parseInt(t[3], 16), num(t[4]), num(t[5])));
					}
					break;

				case "sound":
					for (int i = 2; i < t.length; i++)
					{
						write(num(t[i]), wav(num(t[1])));
					}
					break;

				case "fontdata":
					for (int i = 1; i < t.length; i++)
					{
						// Glyph count 0 (two bytes) and height 12. Font2 then draws everything
						// with the system font, and its height comes from that font, not from the
						// 12.
						write(num(t[i]), new byte[]{0, 0, 12});
					}
					break;

				default:
					throw new IOException("art.txt: unknown line " + String.join(" ", t));
			}
		}
	}

	static byte[] png(int w, int h, int rgb) throws IOException
	{
		// TYPE_INT_RGB has no alpha, so the PNG is fully opaque.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}

	/**
	 * A Sprite2 clip with the short header: byte coordinates and one byte (ms, under 256) per part
	 * length.
	 */
	static byte[] clip(int w, int h, int rgb, int parts, int ms) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeByte(0);
		d.writeByte(parts);
		d.writeByte(parts > 1 ? 1 : 0);
		d.writeByte(0);
		// The origin sits at the centre: w 20 and h 10 give 10 and 5. w and h must be under 256,
		// since every coordinate is one byte.
		d.writeByte(w / 2);
		d.writeByte(h / 2);
		d.writeByte(w);
		d.writeByte(h);
		for (int i = 0; i < parts; i++)
		{
			d.writeByte(255);
		}
		for (int i = 0; i < parts; i++)
		{
			// ms is written as one byte and must stay under 256.
			d.writeByte(ms);
		}
		for (int i = 0; i < parts; i++)
		{
			d.writeInt(i);
		}
		d.writeByte(0);
		for (int i = 0; i < parts; i++)
		{
			// Each part is 24 brighter per step, clamped: rgb 0x204060 at part 2 gives 0x507090.
			int shade = 0xff000000 | shade(rgb, i * 24);
			d.writeByte(2);
			d.writeByte(2);
			d.writeInt(shade);
			d.writeByte(0);
			d.writeByte(0);
			d.writeByte(w);
			d.writeByte(h);
			d.writeByte(3);
			// The outline is the colour darkened by 96, clamped at 0, and drawn one pixel inside
			// the filled box (w - 1 by h - 1).
			d.writeInt(0xff000000 | shade(rgb, -96));
			d.writeByte(0);
			d.writeByte(0);
			d.writeByte(w - 1);
			d.writeByte(h - 1);
		}
		return b.toByteArray();
	}

	static int shade(int rgb, int delta)
	{
		// Each channel is clamped on its own, so a step never carries into the next channel: 0xf0
		// + 24 stays 0xff.
		int r = Math.max(0, Math.min(255, (rgb >> 16 & 0xff) + delta));
		int g = Math.max(0, Math.min(255, (rgb >> 8 & 0xff) + delta));
		int b = Math.max(0, Math.min(255, (rgb & 0xff) + delta));
		return r << 16 | g << 8 | b;
	}

	static byte[] wav(int ms) throws IOException
	{
		// 8000 samples per second of 8-bit mono is 8 per ms: 250 ms gives 2000 samples and a
		// 2044-byte file.
		int n = 8 * ms;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeBytes("RIFF");
		// WAV fields are little-endian but DataOutputStream writes big-endian, hence every
		// reverseBytes. The RIFF size is 36 (WAVE, the fmt chunk and the data header) + n.
		d.writeInt(Integer.reverseBytes(36 + n));
		d.writeBytes("WAVEfmt ");
		d.writeInt(Integer.reverseBytes(16));
		d.writeShort(Short.reverseBytes((short) 1));
		d.writeShort(Short.reverseBytes((short) 1));
		d.writeInt(Integer.reverseBytes(8000));
		// Byte rate 8000 and block align 1: one channel of one byte per sample.
		d.writeInt(Integer.reverseBytes(8000));
		d.writeShort(Short.reverseBytes((short) 1));
		d.writeShort(Short.reverseBytes((short) 8));
		d.writeBytes("data");
		d.writeInt(Integer.reverseBytes(n));
		for (int i = 0; i < n; i++)
		{
			// In 8-bit PCM, 128 is the zero level, so the sound is silent.
			d.writeByte(128);
		}
		return b.toByteArray();
	}
}
