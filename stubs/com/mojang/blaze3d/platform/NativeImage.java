// Stand-in for Mojang's com.mojang.blaze3d.platform.NativeImage: holds only what BrabeRix calls; not the real class.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import javax.imageio.ImageIO;

/** An image held in memory as ABGR pixels (what get/setPixelRGBA read and write); uploads do nothing. */
public class NativeImage implements AutoCloseable {
	public enum Format { RGBA }

	private final int width, height;
	private int[] pixels;

	public NativeImage(Format format, int width, int height, boolean calloc) {
		this(width, height, calloc);
	}

	public NativeImage(int width, int height, boolean calloc) {
		this.width = width;
		this.height = height;
		this.pixels = new int[width * height];
	}

	public static NativeImage m_85058_(InputStream in) throws IOException {
		BufferedImage b = ImageIO.read(in);
		if (b == null) throw new IOException("not an image");
		NativeImage img = new NativeImage(b.getWidth(), b.getHeight(), false);
		for (int y = 0; y < img.height; y++)
			for (int x = 0; x < img.width; x++) img.m_84988_(x, y, swap(b.getRGB(x, y)));
		return img;
	}

	/** ARGB to ABGR and back: red and blue change places. */
	private static int swap(int c) {
		return c & 0xFF00FF00 | (c & 0xFF) << 16 | (c >> 16) & 0xFF;
	}

	public int m_84982_() { return width; }

	public int m_85084_() { return height; }

	public int m_84985_(int x, int y) { return pixels()[x + y * width]; }

	public void m_84988_(int x, int y, int abgr) { pixels()[x + y * width] = abgr; }

	public void m_85054_(NativeImage from) {
		if (from.width != width || from.height != height) throw new IllegalArgumentException("image sizes differ");
		System.arraycopy(from.pixels(), 0, pixels(), 0, pixels.length);
	}

	/** Scales the rectangle (x, y, w, h) of this image to the whole of dest, nearest pixel. */
	public void m_85034_(int x, int y, int w, int h, NativeImage dest) {
		for (int dy = 0; dy < dest.height; dy++)
			for (int dx = 0; dx < dest.width; dx++)
				dest.m_84988_(dx, dy, m_84985_(x + dx * w / dest.width, y + dy * h / dest.height));
	}

	/** Reads the bound texture back: there is no GPU, so the pixels stay as they are. */
	public void m_85045_(int level, boolean opaque) {
		pixels();
	}

	/** Uploads (there is no GPU: nothing to do), closing the image when asked. */
	public void m_85013_(int level, int x, int y, int skipX, int skipY, int w, int h, boolean blur, boolean clamp, boolean mipmap, boolean autoClose) {
		m_85003_(level, x, y, skipX, skipY, w, h, mipmap, autoClose);
	}

	public void m_85003_(int level, int x, int y, int skipX, int skipY, int w, int h, boolean mipmap, boolean autoClose) {
		pixels();
		if (autoClose) close();
	}

	public void m_85066_(Path file) throws IOException {
		BufferedImage b = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) b.setRGB(x, y, swap(m_84985_(x, y)));
		if (!ImageIO.write(b, "png", file.toFile())) throw new IOException("no PNG writer");
	}

	private int[] pixels() {
		if (pixels == null) throw new IllegalStateException("Image is not allocated.");
		return pixels;
	}

	@Override
	public void close() {
		pixels = null;
	}
}
