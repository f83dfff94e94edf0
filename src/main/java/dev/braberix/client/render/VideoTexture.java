package dev.braberix.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.braberix.client.vlc.VideoFrames;
import dev.braberix.client.vlc.VlcPlayer;

import net.minecraft.client.renderer.texture.AbstractTexture;

/** Texture fed with the video frames of a VLC player; updated on the render thread. */
public final class VideoTexture extends AbstractTexture {
  private int width;
  private int height;
  /**
   * Starts at -1 so the first frame is always newer.
   */
  private long lastSeq = -1L;
  private boolean allocated;
  public int uploads;

  public boolean hasFrame() {
    return allocated;
  }

  public int width() {
    return width;
  }

  public int height() {
    return height;
  }

  /** Uploads a frame newer than the last one, if the player has one; else keeps the image. */
  public void upload(VlcPlayer player) {
    RenderSystem.assertOnRenderThreadOrInit();
    VideoFrames.Frame f = player.beginRead(lastSeq);
    if (f == null) return;
    // endRead must run for every non-null beginRead, even if the upload throws.
    try {
      int tex = m_117963_();
      GlStateManager._bindTexture(tex);
      // Storage is reallocated only on the first frame or a size change. Otherwise frames are
      // written into the existing image.
      if (!allocated || f.width() != width || f.height() != height) {
        width = f.width();
        height = f.height();
        GlStateManager._texParameter(3553, 10242, 33071);
        GlStateManager._texParameter(3553, 10243, 33071);
        GlStateManager._texParameter(3553, 10241, 9729);
        GlStateManager._texParameter(3553, 10240, 9729);
        if (org.lwjgl.opengl.GL.getCapabilities().OpenGL33) {
          org.lwjgl.opengl.GL11.glTexParameteri(3553, 36421, 1);
        }
        GlStateManager._texImage2D(3553, 0, 32856, width, height, 0, 6408, 5121, null);
        allocated = true;
      }
      // Unpack state is set on every upload, since other render code may leave it changed.
      GlStateManager._pixelStore(3314, 0);
      GlStateManager._pixelStore(3316, 0);
      GlStateManager._pixelStore(3315, 0);
      GlStateManager._pixelStore(3317, 4);
      GlStateManager._texSubImage2D(
          3553, 0, 0, 0, width, height, 6408, 5121, com.sun.jna.Pointer.nativeValue(f.memory()));
      // Advanced only after the upload, so a failed one is retried with the next newer frame.
      lastSeq = f.seq();
      uploads++;
    } finally {
      player.endRead();
    }
  }

  @Override
  public void m_6704_(net.minecraft.server.packs.resources.ResourceManager manager) {
    // Nothing to load from resources; the image comes from the player.
  }
}
