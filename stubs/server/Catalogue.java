// Stand-in for the library's book store: the catalogue the library's SOAP server lists and the files
// its media host serves under https://library.example/books/. The audio is made here at first start
// by Debian's lame (48 kbit/s CBR, 24 kHz mono: 144-byte frames of 24 ms, 6 bytes per ms) and kept
// in the stub.data folder. .lkf files hold the same MP3 with every whole 512-byte block scrambled as
// the inverse of the app's userInputFix.detach(); a trailing partial block stays plain.
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Catalogue {

	static final String BASE = "https://library.example";
	/** the version the update check offers, and the path of the update file it points to */
	static final String LATEST_VERSION = "0.6.3";
	static final String UPDATE_PATH = "/library/reception/android/pocketReader.apk";

	static final class Book {
		final String id, author, title, narrator, genre;
		final List<String> paths = new ArrayList<>();

		Book(String id, String author, String title, String narrator, String genre) {
			this.id = id;
			this.author = author;
			this.title = title;
			this.narrator = narrator;
			this.genre = genre;
		}

		/** the form the app splits: "Author - Title (Narrator)" */
		String fullTitle() {
			return author + " - " + title + " (" + narrator + ")";
		}
	}

	/** genre list id -> label; each is a choice of the "catalog" menu */
	static final Map<String, String> GENRES = new LinkedHashMap<>();
	static final List<Book> BOOKS = new ArrayList<>();
	/** path -> bytes served, in catalogue order */
	static final Map<String, byte[]> FILES = new LinkedHashMap<>();
	private static final Map<String, int[]> AUDIO = new LinkedHashMap<>(); // path -> {size, tone Hz}
	static byte[] update;

	static {
		GENRES.put("genre.stories", "Рассказы");
		GENRES.put("genre.novellas", "Повести");
		// 46080 B = 7.68 s, 36864 B = 6.144 s, 55296 B = 9.216 s: whole 144-byte frames and 512-byte blocks
		book(new Book("1001", "Иван Петров", "Летний сад", "Анна Лебедева", "genre.stories"),
				"/books/1001/01.mp3", 46080, 440, "/books/1001/02.mp3", 36864, 523);
		book(new Book("1002", "Ольга Сидорова", "Зимняя дорога", "Борис Орлов", "genre.novellas"),
				"/books/1002/01.lkf", 46080, 587, "/books/1002/02.lkf", 36864, 659);
		// "lkfsplits" in the URI makes playerService choose the tempo-capable player
		book(new Book("1003", "Иван Петров", "Осенний дождь", "Борис Орлов", "genre.stories"),
				"/books/lkfsplits/1003/01.lkf", 55296, 698);
		// a long book (539136 B = 89.856 s) for what takes a minute or more; in no genre list, found by search
		book(new Book("1004", "Пётр Смирнов", "Долгая зима", "Елена Зайцева", ""),
				"/books/lkfsplits/1004/01.lkf", 539136, 392);
		BOOKS.get(0).paths.add("/books/1001/book.m3u");
	}

	private static void book(Book b, Object... files) {
		for (int i = 0; i < files.length; i += 3) {
			b.paths.add((String) files[i]);
			AUDIO.put((String) files[i], new int[]{(Integer) files[i + 1], (Integer) files[i + 2]});
		}
		BOOKS.add(b);
	}

	static Book book(String id) {
		for (Book b : BOOKS)
			if (b.id.equals(id)) return b;
		return null;
	}

	static String mimeType(String path) {
		if (path.endsWith(".mp3")) return "audio/mpeg";
		if (path.endsWith(".lkf")) return "audio/x-lkf";
		if (path.endsWith(".m3u")) return "audio/x-mpegurl";
		return "application/vnd.android.package-archive";
	}

	/** Makes (or reuses from dir) every file the catalogue serves. */
	static synchronized void load(Path dir) throws IOException, InterruptedException {
		if (!FILES.isEmpty()) return;
		for (Map.Entry<String, int[]> a : AUDIO.entrySet()) {
			Path f = dir.resolve(a.getKey().substring(1));
			int size = a.getValue()[0];
			// Only the size is checked, so an existing file of the right size is reused whatever
			// tone it holds.
			if (!Files.isRegularFile(f) || Files.size(f) != size) {
				byte[] mp3 = encode(f, size, a.getValue()[1]);
				if (a.getKey().endsWith(".lkf")) scramble(mp3);
				Files.write(f, mp3);
			}
			FILES.put(a.getKey(), Files.readAllBytes(f));
		}
		for (Book b : BOOKS) {
			StringBuilder m3u = new StringBuilder("#EXTM3U\n");
			// Only .mp3 parts are listed, each with its length in whole seconds, rounded from
			// bytes over 6000. For example, 46080 B gives 8 and 36864 B gives 6, not the exact
			// 7.68 and 6.144.
			for (String p : b.paths)
				if (p.endsWith(".mp3"))
					m3u.append(String.format("#EXTINF:%d,%s\n%s%s\n", Math.round(AUDIO.get(p)[0] / 6000.0), b.title, BASE, p));
			for (String p : b.paths)
				if (p.endsWith(".m3u")) FILES.put(p, m3u.toString().getBytes(StandardCharsets.UTF_8));
		}
		// The update file is a zip holding only version.txt, not an installable package, so a
		// device asked to install it would refuse it.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			ZipEntry e = new ZipEntry("version.txt");
			e.setTime(0);
			z.putNextEntry(e);
			z.write(LATEST_VERSION.getBytes(StandardCharsets.UTF_8));
		}
		update = zip.toByteArray();
	}

	/** A sine tone of 'size' bytes of MP3 (size/6 ms), by lame from 16-bit PCM. */
	private static byte[] encode(Path f, int size, int hz) throws IOException, InterruptedException {
		Files.createDirectories(f.getParent());
		int rate = 24000, samples = (size / 6 + 1000) * (rate / 1000);
		byte[] pcm = new byte[samples * 2];
		for (int i = 0; i < samples; i++) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * hz * i / rate));
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		Path raw = Files.write(f.resolveSibling(f.getFileName() + ".raw"), pcm);
		Path out = f.resolveSibling(f.getFileName() + ".tmp.mp3");
		Process p = new ProcessBuilder("lame", "--quiet", "-r", "-s", "24", "--bitwidth", "16", "--signed", "--little-endian",
				"-m", "m", "-b", "48", "--cbr", "-t", "-", out.toString()).redirectErrorStream(true).redirectInput(raw.toFile()).start();
		String said = new String(p.getInputStream().readAllBytes()); // lame always warns that libsndfile may ignore -r
		if (p.waitFor() != 0) throw new IOException("lame failed for " + f + ": " + said);
		byte[] mp3 = Files.readAllBytes(out);
		Files.delete(raw);
		Files.delete(out);
		if (mp3.length < size) throw new IOException("lame gave " + mp3.length + " bytes, " + size + " needed, for " + f);
		return Arrays.copyOf(mp3, size);
	}

	// ---- the .lkf scrambling: 3 rounds of XXTEA, all-zero key, over each whole 512-byte block ----

	private static final int DELTA = 0x9e3779b9;

	static void scramble(byte[] data) {
		int[] v = new int[128];
		for (int off = 0; off + 512 <= data.length; off += 512) {
			for (int i = 0; i < 128; i++)
				v[i] = data[off + 4 * i] & 0xff | (data[off + 4 * i + 1] & 0xff) << 8
						| (data[off + 4 * i + 2] & 0xff) << 16 | (data[off + 4 * i + 3] & 0xff) << 24;
			encipher(v);
			for (int i = 0; i < 128; i++)
				for (int j = 0; j < 4; j++)
					data[off + 4 * i + j] = (byte) (v[i] >>> (8 * j));
		}
	}

	private static void encipher(int[] v) {
		int n = v.length - 1, y, z = v[n], sum = 0, e, p;
		for (int round = 3; round > 0; round--) {
			sum += DELTA;
			e = (sum >>> 2) & 3;
			for (p = 0; p < n; p++) {
				y = v[p + 1];
				z = v[p] += mx(sum, y, z, p, e);
			}
			y = v[0];
			z = v[n] += mx(sum, y, z, p, e);
		}
	}

	private static int mx(int sum, int y, int z, int p, int e) {
		int k = 0; // the key word k[p&3^e] of an all-zero key
		return (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k ^ z);
	}
}
