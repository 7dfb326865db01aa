import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Build step: turns the plain-text sources under src/main/data into the binary resources the game
 * reads. A folder's .txt files become files of the same name with the folder's extension:
 * <ul>
 * <li>str: one entry a line (blank lines and lines starting with # are skipped), written as an int
 * count and the entries in modified UTF-8.</li>
 * <li>bin: one image a line, "name width height [rrggbb or aarrggbb]", written as blank placeholder PNGs, each
 * as a UTF name, an int length and the bytes, after an int count.</li>
 * <li>ant: the animation format of AnimationLoader (see writeAnt).</li>
 * <li>map: the map format of AnimatedSprite (see writeMap).</li>
 * <li>mid: note numbers, written as a one-track MIDI file.</li>
 * </ul>
 */
public class ResourceGen {
	/**
	 * args[0] is the data folder and args[1] the output folder. A kind whose folder is missing is
	 * skipped, because listFiles gives null for it.
	 */
	public static void main(String[] args) throws IOException {
		File in = new File(args[0]);
		File out = new File(args[1]);
		for (String kind : new String[] { "str", "bin", "ant", "map", "mid" }) {
			File[] files = new File(in, kind).listFiles();
			if (files == null) {
				continue;
			}
			new File(out, kind).mkdirs();
			for (File f : files) {
				if (!f.getName().endsWith(".txt")) {
					continue;
				}
				List<String> lines = new ArrayList<>();
				for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
					// Only a '#' in the first column marks a comment; an indented "#" line is
					// kept. Every kind, map cell rows included, goes through this filter.
					if (!line.trim().isEmpty() && !line.startsWith("#")) {
						lines.add(line);
					}
				}
				// The whole file is built in memory first, so a line that fails to parse throws
				// before the output file is opened.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream data = new DataOutputStream(bytes);
				if (kind.equals("str")) {
					data.writeInt(lines.size());
					for (String line : lines) {
						data.writeUTF(line);
					}
				} else if (kind.equals("bin")) {
					writeImages(lines, data);
				} else if (kind.equals("ant")) {
					writeAnt(lines, data);
				} else if (kind.equals("map")) {
					writeMap(lines, data, in);
				} else {
					writeMidi(lines, data);
				}
				// For example, hero.txt in the ant folder becomes ant/hero.ant.
				String name = f.getName().replace(".txt", "." + kind);
				try (FileOutputStream o = new FileOutputStream(new File(new File(out, kind), name))) {
					o.write(bytes.toByteArray());
				}
			}
		}
	}

	private static void writeImages(List<String> lines, DataOutputStream data) throws IOException {
		data.writeInt(lines.size());
		for (String line : lines) {
			String[] p = line.trim().split("\\s+");
			// Only an 8-digit colour gives an ARGB image. A 6-digit colour, or no colour (grey
			// 808080), gives an opaque RGB image.
			boolean alpha = p.length > 3 && p[3].length() == 8;
			BufferedImage img = new BufferedImage(Integer.parseInt(p[1]), Integer.parseInt(p[2]), alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			// Src writes the colour's alpha as it is instead of blending it over the image's blank
			// start.
			g.setComposite(java.awt.AlphaComposite.Src);
			// Long.parseLong takes 8 digits such as ff102030, which overflow parseInt. The cast
			// keeps the low 32 bits.
			g.setColor(new Color(p.length > 3 ? (int) Long.parseLong(p[3], 16) : 0x808080, alpha));
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			// Each record is a name, a length and the PNG bytes, so a reader can skip records by
			// length.
			data.writeUTF(p[0]);
			data.writeInt(png.size());
			data.write(png.toByteArray());
		}
	}

	/**
	 * Lines: "m name image x y w h" declares a module; "a name" starts an animation; "f duration
	 * originX originY placement... [| label]" adds a frame, a placement being "module[@x,y[,t]]" and
	 * "-" standing for none;
	 * "h x y w h [data]" and "u x y w h [data]" add a hit or a hurt box to the last frame; "s name
	 * image x y w h [dx dy]" is an animation of one frame showing one region.
	 */
	@SuppressWarnings("unchecked")
	private static void writeAnt(List<String> lines, DataOutputStream data) throws IOException {
		List<int[]> modules = new ArrayList<>();
		Map<String, Integer> moduleNames = new HashMap<>();
		List<String> layouts = new ArrayList<>();
		List<String> animNames = new ArrayList<>();
		List<List<Object[]>> anims = new ArrayList<>();
		for (String line : lines) {
			String[] p = line.trim().split("\\s+");
			switch (p[0]) {
			case "m":
				// A module's index is its position. A later "m" with the same name takes over the
				// name but not the earlier index.
				moduleNames.put(p[1], modules.size());
				modules.add(ints(p, 2, 5));
				break;
			case "s":
				// An "s" module is named "#" and its index, so frame() can find it like any named
				// module.
				moduleNames.put("#" + modules.size(), modules.size());
				modules.add(ints(p, 2, 5));
				animNames.add(p[1]);
				anims.add(new ArrayList<>());
				// Both dx and dy must be given when either is, since the line then needs 9 tokens.
				String at = p.length > 7 ? "@" + p[7] + "," + p[8] : "";
				// Its single frame lasts 0 ms, which Animation holds until moved, with origin 0,0
				// and no label.
				anims.get(anims.size() - 1).add(frame(layouts, moduleNames, "#" + (modules.size() - 1) + at, 0, 0, 0, ""));
				break;
			case "a":
				animNames.add(p[1]);
				anims.add(new ArrayList<>());
				break;
			case "f": {
				// The label follows " | " with single spaces around the bar. The limit of 2 leaves
				// any further bars inside the label.
				String[] halves = line.trim().split(" \\| ", 2);
				String[] q = halves[0].split("\\s+");
				// Placements start at the fifth token, after "f", the duration and the two origin
				// values.
				String placements = String.join(" ", java.util.Arrays.copyOfRange(q, 4, q.length));
				// An "f", "h" or "u" line before any "a" or "s" line fails with an index error.
				anims.get(anims.size() - 1).add(frame(layouts, moduleNames, placements, Integer.parseInt(q[1]), Integer.parseInt(q[2]), Integer.parseInt(q[3]), halves.length > 1 ? halves[1] : ""));
				break;
			}
			case "h":
			case "u": {
				List<Object[]> frames = anims.get(anims.size() - 1);
				Object[] f = frames.get(frames.size() - 1);
				((List<String>) f[p[0].equals("h") ? 3 : 4]).add(line.trim().substring(2));
				break;
			}
			default:
				throw new IOException("unknown line: " + line);
			}
		}
		// The write order must match AnimationLoader.load: modules, then layouts, then animations.
		data.writeInt(modules.size());
		for (int[] m : modules) {
			for (int v : m) {
				data.writeInt(v);
			}
		}
		data.writeInt(layouts.size());
		for (String layout : layouts) {
			// A frame of "-" has an empty layout, written as a count of 0.
			String[] places = layout.isEmpty() ? new String[0] : layout.split(";");
			data.writeInt(places.length);
			for (String place : places) {
				// Each place is "module,x,y,t", giving the 4 ints the loader reads per place.
				for (String v : place.split(",")) {
					data.writeInt(Integer.parseInt(v));
				}
			}
		}
		data.writeInt(anims.size());
		for (int i = 0; i < anims.size(); i++) {
			data.writeUTF(animNames.get(i));
			data.writeInt(anims.get(i).size());
			for (Object[] f : anims.get(i)) {
				// Three ints (layout, origin x, origin y), then the duration as a long, as the
				// loader reads them.
				for (int v : (int[]) f[0]) {
					data.writeInt(v);
				}
				data.writeLong((Long) f[1]);
				data.writeUTF((String) f[2]);
				for (int k = 3; k <= 4; k++) {
					List<String> boxes = (List<String>) f[k];
					data.writeInt(boxes.size());
					for (String box : boxes) {
						writeBox(box, data);
					}
				}
			}
		}
	}

	/**
	 * Turns placements into a canonical layout string. For example, "stone@4,8" with stone as
	 * module 2 gives "2,4,8,0".
	 */
	private static Object[] frame(List<String> layouts, Map<String, Integer> modules, String placements, long duration, int ox, int oy, String label) throws IOException {
		StringBuilder layout = new StringBuilder();
		for (String place : placements.trim().equals("-") ? new String[0] : placements.trim().split("\\s+")) {
			String[] at = place.split("@");
			Integer module = modules.get(at[0]);
			if (module == null) {
				throw new IOException("unknown module: " + at[0]);
			}
			String[] xyt = at.length > 1 ? at[1].split(",") : new String[0];
			// A missing x, y or transform is written as 0, so "a@4,8" and "a@4,8,0" give the same
			// text.
			layout.append(layout.length() > 0 ? ";" : "").append(module).append(',').append(xyt.length > 0 ? xyt[0] : "0").append(',').append(xyt.length > 1 ? xyt[1] : "0").append(',').append(xyt.length > 2 ? xyt[2] : "0");
		}
		// Frames with the same layout text share one layout index, so each distinct layout is
		// written once.
		int index = layouts.indexOf(layout.toString());
		if (index < 0) {
			index = layouts.size();
			layouts.add(layout.toString());
		}
		// Slots: 0 the ints, 1 the duration boxed as a Long, 2 the label, 3 the hit boxes, 4 the
		// hurt boxes.
		return new Object[] { new int[] { index, ox, oy }, duration, label, new ArrayList<String>(), new ArrayList<String>() };
	}

	private static void writeBox(String box, DataOutputStream data) throws IOException {
		// The limit of 5 keeps any spaces inside the data text.
		String[] p = box.trim().split("\\s+", 5);
		for (int i = 0; i < 4; i++) {
			data.writeInt(Integer.parseInt(p[i]));
		}
		// No data is written as an empty string, which the loader reads back as null.
		data.writeUTF(p.length > 4 ? p[4] : "");
	}

	/**
	 * Lines: "name n", "size columns rows", "anims path" (the .txt whose animation names elements
	 * may use), then per layer "layer name", optional "cells" followed by rows of cell values, and
	 * "e animation x y name", "hit x y w h [data]", "zone x y w h [data]" lines. A cell value of .
	 * is empty.
	 */
	private static void writeMap(List<String> lines, DataOutputStream data, File dataDir) throws IOException {
		// Without a "size" line the map is 0 by 0 and no cell rows are read.
		String name = "";
		int columns = 0, rows = 0;
		List<String> animNames = new ArrayList<>();
		List<List<String>> layers = new ArrayList<>();
		for (String line : lines) {
			String[] p = line.trim().split("\\s+", 2);
			if (p[0].equals("name")) {
				name = p[1];
			} else if (p[0].equals("size")) {
				int[] s = ints(p[1].split("\\s+"), 0, 2);
				columns = s[0];
				rows = s[1];
			} else if (p[0].equals("anims")) {
				// The path is relative to the data folder, e.g. "ant/world.txt". An animation's
				// index is its place among that file's "a" and "s" lines, the order writeAnt
				// writes them in.
				for (String a : Files.readAllLines(new File(dataDir, p[1]).toPath(), StandardCharsets.UTF_8)) {
					String[] q = a.trim().split("\\s+");
					if (q[0].equals("a") || q[0].equals("s")) {
						animNames.add(q[1]);
					}
				}
			} else if (p[0].equals("layer")) {
				// A layer's list holds its name first, then its lines trimmed. A non-layer line
				// before any "layer" line fails with an index error.
				layers.add(new ArrayList<>());
				layers.get(layers.size() - 1).add(p[1]);
			} else {
				layers.get(layers.size() - 1).add(line.trim());
			}
		}
		data.writeUTF(name);
		data.writeInt(layers.size());
		data.writeInt(columns);
		data.writeInt(rows);
		for (List<String> layer : layers) {
			data.writeUTF(layer.get(0));
			// Index 0 is the layer name, so only a later "cells" line counts.
			int cells = layer.indexOf("cells");
			data.writeBoolean(cells > 0);
			if (cells > 0) {
				for (int r = 0; r < rows; r++) {
					// There must be at least "rows" lines after "cells", each with at least
					// "columns" values; extra values are ignored.
					String[] v = layer.get(cells + 1 + r).split("\\s+");
					for (int c = 0; c < columns; c++) {
						// "." is written as -1. writeShort keeps only the low 16 bits of larger
						// values.
						data.writeShort(v[c].equals(".") ? -1 : Integer.parseInt(v[c]));
					}
				}
			}
			for (String kind : new String[] { "e", "hit", "zone" }) {
				List<String[]> records = new ArrayList<>();
				for (String line : layer) {
					// The limit keeps spaces in an element's name (5 parts) or in a box's data (6
					// parts).
					String[] p = line.split("\\s+", kind.equals("e") ? 5 : 6);
					if (p[0].equals(kind)) {
						records.add(p);
					}
				}
				data.writeInt(records.size());
				for (String[] p : records) {
					if (kind.equals("e")) {
						int anim = animNames.indexOf(p[1]);
						if (anim < 0) {
							throw new IOException("unknown animation: " + p[1]);
						}
						data.writeInt(anim);
						data.writeInt(Integer.parseInt(p[2]));
						data.writeInt(Integer.parseInt(p[3]));
						data.writeUTF(p.length > 4 ? p[4] : "");
					} else {
						// The box's fields are joined again so writeBox parses map boxes the same
						// way as animation boxes.
						writeBox(String.join(" ", java.util.Arrays.copyOfRange(p, 1, p.length)), data);
					}
				}
			}
		}
	}

	/**
	 * A format 0 MIDI file with one track. Each note sounds for 96 ticks, one quarter note at this
	 * division, with each note following the last.
	 */
	private static void writeMidi(List<String> lines, DataOutputStream data) throws IOException {
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		for (String line : lines) {
			for (String note : line.trim().split("\\s+")) {
				int n = Integer.parseInt(note);
				// Delta 0, note on channel 1 at velocity 0x60; delta 0x60, note off at velocity 0.
				// Note numbers should be 0 to 127, as the cast keeps only the low 8 bits.
				track.write(new byte[] { 0, (byte) 0x90, (byte) n, 0x60, 0x60, (byte) 0x80, (byte) n, 0 });
			}
		}
		// The end-of-track meta event that every MIDI track must close with.
		track.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 });
		data.writeBytes("MThd");
		// Header length 6, format 0, one track, 96 ticks per quarter note.
		data.writeInt(6);
		data.writeShort(0);
		data.writeShort(1);
		data.writeShort(96);
		data.writeBytes("MTrk");
		data.writeInt(track.size());
		data.write(track.toByteArray());
	}

	private static int[] ints(String[] p, int from, int count) {
		int[] v = new int[count];
		for (int i = 0; i < count; i++) {
			v[i] = Integer.parseInt(p[from + i]);
		}
		return v;
	}
}
