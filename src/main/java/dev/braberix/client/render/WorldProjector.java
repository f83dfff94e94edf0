package dev.braberix.client.render;

import com.mojang.blaze3d.platform.Window;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Liga a GUI ao mundo: guarda a matriz {@code projection * view} capturada e a posição da câmera,
 * projeta pontos do mundo para a GUI e gera o raio que passa por um pixel da GUI.
 *
 * O mundo entra em coordenada relativa à câmera. O guard {@code w > 0.05} rejeita pontos atrás
 * da câmera.
 */
public final class WorldProjector {

    private WorldProjector() {}

    private static final Matrix4f VIEW_PROJ = new Matrix4f();
    private static final Matrix4f INVERSE = new Matrix4f();
    private static Vec3 camera = Vec3.f_82478_;
    private static boolean ready;

    /** Guarda {@code projection * view}, sua inversa e a posição da câmera. */
    public static void capture(Matrix4f projection, Matrix4f view, Vec3 cameraPos) {
        // In projection * view, the view is applied first.
        VIEW_PROJ.set(projection).mul(view);
        VIEW_PROJ.invert(INVERSE);
        camera = cameraPos;
        // Inverting a singular matrix gives non-finite entries, so two of them serve as the check
        // that the inverse is usable.
        ready = Float.isFinite(INVERSE.m00()) && Float.isFinite(INVERSE.m33());
    }

    /** Zera a captura. */
    public static void reset() {
        // Only the flag is cleared; the matrices and camera stay until the next capture.
        ready = false;
    }

    public static boolean ready() {
        return ready;
    }

    /* ============================================================ */
    /* TAMANHO DA GUI: tamanho da janela dividido pela escala da GUI. */
    /* ============================================================ */
    private static double guiWidth() {
        Window w = Minecraft.m_91087_().m_91268_();
        // The window size in pixels divided by the GUI scale gives GUI units, for example 1920 / 3
        // = 640.
        return w.m_85441_() / w.m_85449_();
    }

    private static double guiHeight() {
        Window w = Minecraft.m_91087_().m_91268_();
        return w.m_85442_() / w.m_85449_();
    }

    /* ============================================================ */
    /* MUNDO -> GUI: projeta um ponto do mundo para pixels da GUI.   */
    /* null = sem captura ou ponto atrás da câmera.                  */
    /* ============================================================ */
    @Nullable
    public static float[] toGui(Vec3 p) {
        if (!ready) return null;
        // coordenada relativa à câmera
        Vector4f v = new Vector4f((float) (p.f_82479_ - camera.f_82479_),
                (float) (p.f_82480_ - camera.f_82480_),
                (float) (p.f_82481_ - camera.f_82481_), 1f);
        // The point is already relative to the camera, so the captured view must not contain the
        // camera translation.
        VIEW_PROJ.transform(v);
        // guard: o ponto precisa projetar na frente da câmera (w > 0).
        if (v.w <= 0.05f) return null;
        double nx = v.x / v.w, ny = v.y / v.w;
        double gx = (nx + 1) * 0.5 * guiWidth();
        // Y is flipped because NDC points up while the GUI points down: ny = 1 gives gy = 0.
        double gy = (1 - ny) * 0.5 * guiHeight();
        return new float[]{(float) gx, (float) gy};
    }

    /* ============================================================ */
    /* GUI -> MUNDO: o raio pela câmera que passa pelo pixel (mira).  */
    /* Usa a inversa de proj*view; os dois pontos desprojados dão a   */
    /* direção, baseada no offset relativo à câmera e somada a ela.   */
    /* @return {@code [origem, direção unitária]} ou null.            */
    /* ============================================================ */
    @Nullable
    public static Vec3[] ray(double gx, double gy) {
        if (!ready) return null;
        float nx = (float) (gx / guiWidth() * 2.0 - 1.0);
        float ny = (float) (1.0 - gy / guiHeight() * 2.0);
        // In OpenGL NDC, z = -1 and z = 1 are the near and far planes.
        Vector4f near = INVERSE.transform(new Vector4f(nx, ny, -1f, 1f));
        Vector4f far = INVERSE.transform(new Vector4f(nx, ny, 1f, 1f));
        if (Math.abs(near.w) < 1e-9f || Math.abs(far.w) < 1e-9f) return null;
        Vec3 nearPt = new Vec3(near.x / near.w, near.y / near.w, near.z / near.w);
        Vec3 farPt = new Vec3(far.x / far.w, far.y / far.w, far.z / far.w);
        Vec3 dir = farPt.m_82546_(nearPt);
        // The negated test also rejects a NaN length.
        if (!(dir.m_82556_() > 1e-12)) return null;
        // devolve a origem já no mundo (câmera + offset relativo) e a direção unitária
        return new Vec3[]{camera.m_82549_(nearPt), dir.m_82541_()};
    }
}
