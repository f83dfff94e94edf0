package dev.braberix.client.peraos;

import com.mojang.blaze3d.platform.InputConstants;

import dev.braberix.client.mao.Celular3D;
import dev.braberix.item.PhoneItem;
import dev.braberix.item.TabletItem;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Zoom rápido: segurando a tecla (padrão Z) com um celular no inventário, a
 * câmera aproxima e a roda do mouse ajusta o zoom. A sensibilidade do mouse
 * cai junto e volta ao soltar. O clique de ataque tira uma foto.
 */
@Mod.EventBusSubscriber(modid = "braberix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ZoomRapido {
	private ZoomRapido() {}

	public static final KeyMapping TECLA = new KeyMapping("key.braberix.zoom_celular", KeyConflictContext.IN_GAME,
			InputConstants.Type.KEYSYM, 90, "key.categories.braberix"); // 90: tecla Z

	private static final int AMARELO = 0xFFFFD43B;

	private static boolean ativo;
	private static boolean naMao;
	private static float nivel = 3.0f; // zoom escolhido pela roda
	/**
	 * The stack is copied, so later inventory changes don't alter it.
	 */
	private static net.minecraft.world.item.ItemStack item = net.minecraft.world.item.ItemStack.f_41583_; // cópia do aparelho achado
	private static net.minecraft.world.InteractionHand mao = net.minecraft.world.InteractionHand.MAIN_HAND;
	/**
	 * null means nothing is saved. This also keeps a second start from capturing the
	 * already-lowered value.
	 */
	@Nullable private static Double sensAntes; // a sensibilidade original, restaurada ao parar

	public static boolean ativo() { return ativo; }
	public static net.minecraft.world.item.ItemStack item() { return item; }
	public static net.minecraft.world.InteractionHand mao() { return mao; }
	public static boolean naMao() { return naMao; }
	public static boolean tablet() { return TabletItem.is(item); }
	private static long flashEm = Long.MIN_VALUE / 2;
	private static long fotoEm = Long.MIN_VALUE / 2;  // trava: uma foto a cada 600 ms
	private static long comecouEm; // início do zoom, pra dica aparecer e sumir

	/** Liga com a tecla segurada, sem tela aberta, em primeira pessoa e sem o celular 3D. */
	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent e) {
		// Runs once per tick, at END.
		if (e.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.m_91087_();
		boolean quer = mc.f_91074_ != null && mc.f_91080_ == null
				&& TECLA.m_90857_() && mc.f_91066_.m_92176_().m_90612_()
				&& !Celular3D.ativo();
		// Only the edges start or stop the zoom. The middle of a hold does neither.
		if (quer && !ativo) comecar(mc);
		else if (!quer && ativo) parar();

		// Reapplied every tick, because Zoom.atual() keeps easing toward the target.
		if (ativo) sensibilidade(mc);
	}

	private static void comecar(Minecraft mc) {
		LocalPlayer p = mc.f_91074_;
		// celular já na mão tem prioridade
		net.minecraft.world.InteractionHand achouMao = null;
		net.minecraft.world.item.ItemStack achou = net.minecraft.world.item.ItemStack.f_41583_;
		if (PhoneItem.is(p.m_21205_())) { achou = p.m_21205_(); achouMao = net.minecraft.world.InteractionHand.MAIN_HAND; }
		else if (PhoneItem.is(p.m_21206_())) { achou = p.m_21206_(); achouMao = net.minecraft.world.InteractionHand.OFF_HAND; }
		else {
			var inv = p.m_150109_();
			int sel = inv.f_35977_;
			// hotbar, alternando para os dois lados do slot selecionado
			for (int d = 1; d < 9 && achou.m_41619_(); d++)
				for (int s : new int[] { sel - d, sel + d })
					if (s >= 0 && s < 9 && PhoneItem.is(inv.m_8020_(s))) { achou = inv.m_8020_(s); break; }
			// The loop condition stops at the first match.
			for (int i = 9; i < inv.m_6643_() && achou.m_41619_(); i++) // depois o resto do inventário, em ordem
				if (PhoneItem.is(inv.m_8020_(i))) achou = inv.m_8020_(i);
		}
		if (achou.m_41619_()) return; // sem celular, sem zoom
		ativo = true;
		item = achou.m_41777_();
		naMao = achouMao != null;
		mao = achouMao != null ? achouMao : net.minecraft.world.InteractionHand.MAIN_HAND;
		comecouEm = Util.m_137550_();
		// Saved only when nothing is saved yet, so a restart never stores the reduced value.
		if (sensAntes == null)
			sensAntes = mc.f_91066_.m_231964_().m_231551_();
		mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11678_, 1.6f, 0.5f));
	}

	private static void parar() {
		ativo = false;
		restaurarSensibilidade();
	}

	/** Reduz a sensibilidade do mouse conforme o zoom atual. */
	private static void sensibilidade(Minecraft mc) {
		if (sensAntes == null) return;
		double z = Math.max(1.0f, Zoom.atual());
		// a mira responde ao cubo de (0.6·s + 0.2): dividir a base pela raiz cúbica do zoom divide a mira pelo zoom
		double s = ((0.6 * sensAntes + 0.2) / Math.cbrt(z) - 0.2) / 0.6;
		OptionInstance<Double> opcao = mc.f_91066_.m_231964_();
		// Low sensitivity with high zoom goes negative. For example, sensAntes 0 at 10× clamps to
		// 0.
		s = Mth.m_14008_(s, 0.0, 1.0);
		// Writes only on a real change, not every tick.
		if (Math.abs(opcao.m_231551_() - s) > 1e-4) opcao.m_231514_(s);
	}

	private static void restaurarSensibilidade() {
		if (sensAntes == null) return;
		Minecraft.m_91087_().f_91066_.m_231964_().m_231514_(sensAntes);
		sensAntes = null;
	}

	/** Abrir qualquer tela encerra o zoom. */
	@SubscribeEvent
	public static void tela(ScreenEvent.Opening e) {
		// Also restores the saved sensitivity if it is still held while inactive.
		if (ativo || sensAntes != null) parar();
	}

	/** Ao sair do servidor, restaura a sensibilidade. */
	@SubscribeEvent
	public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) { parar(); }

	/** Ao fechar o jogo, restaura a sensibilidade. */
	@SubscribeEvent
	public static void fechando(GameShuttingDownEvent e) { parar(); }

	/** Renova o pedido de zoom a cada quadro. */
	@SubscribeEvent
	public static void quadro(TickEvent.RenderTickEvent e) {
		if (e.phase != TickEvent.Phase.START || !ativo) return;
		// Zoom drops to 1× 200 ms after the last request, so renewing it every frame holds the
		// zoom. Stopping the renewals lets it ease back.
		Zoom.pedir(nivel);
	}

	/** A roda do mouse ajusta o zoom. */
	@SubscribeEvent
	public static void rodinha(InputEvent.MouseScrollingEvent e) {
		if (!ativo) return;
		// Each notch multiplies by 1.15, so 3.0 becomes 3.45. The floor is 1.5×.
		nivel = Mth.m_14036_(nivel * (float) Math.pow(1.15, e.getScrollDelta()), 1.5f, Zoom.MAX);
		e.setCanceled(true); // rolar não troca o slot da hotbar
	}

	/** Durante o zoom nada de atacar ou usar; o clique de ataque tira foto. */
	@SubscribeEvent
	public static void clique(InputEvent.InteractionKeyMappingTriggered e) {
		if (!ativo) return;
		e.setCanceled(true);
		// No swing animation either.
		e.setSwingHand(false);
		if (e.isAttack()) fotografar();
	}

	private static void fotografar() {
		long agora = Util.m_137550_();
		// Half-MIN fotoEm lets the very first photo through.
		if (agora - fotoEm < 600L) return;
		flashEm = agora;
		fotoEm = agora;
		Minecraft mc = Minecraft.m_91087_();
		SoundManager sons = mc.m_91106_();
		sons.m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12490_.m_203334_(), 1.9f, 0.18f));
		sons.m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12493_, 1.6f, 0.45f));
		Visor.fotografar(img -> Galeria.salvar(img, nome ->
				mc.f_91065_.m_93063_(Component.m_237115_("braberix.peraos.ca.salva"), false)));
	}

	/** Desenha o visor do zoom: imagem, fator, régua, dica, flash e a lente. */
	public static void desenharHud(Tela t) {
		int w = t.w, h = t.h;
		ResourceLocation v = Visor.pedir(w, h, Zoom.atual());
		t.ret(0, 0, w, h, 0xFF000000);
		// Until the view is ready, only the black fill shows.
		if (Visor.pronto())
			t.imgVirada(v, 0, 0, w, h);
		float z = Zoom.atual();
		String s = Zoom.texto(z);
		int lw = (int) Math.ceil(t.largura(s, 1.0f));
		int pw = lw + 14;
		t.arred((w - pw) / 2, 14, pw, 15, 6, 0x99000000);
		t.texto(s, (w - lw) / 2f, 18, AMARELO, 1.0f);

		// régua logarítmica de 1× a 10×
		int x0 = 18, x1 = w - 18, y = h - 42;
		t.ret(x0 - 6, y - 8, x1 - x0 + 12, 30, 0x73000000);
		float[] marcas = { 1f, 2f, 3f, 5f, 10f };
		for (float m : marcas) {
			// Positions are log10, so 2× sits at 30%, 3× at 48% and 5× at 70% of the width.
			int x = x0 + Math.round((x1 - x0) * (float) (Math.log(m) / Math.log(10.0)));
			t.ret(x, y, 1, 5, 0xCCFFFFFF);
			String ms = Zoom.texto(m).replace("×", "");
			t.texto(ms, x - t.largura(ms, 0.6666667f) / 2f + 0.33333334f, y + 8, 0xB3FFFFFF, 0.6666667f);
		}
		// 21 evenly spaced minor ticks, linear rather than logarithmic.
		for (int i = 0; i <= 20; i++) {
			int x = x0 + Math.round((x1 - x0) * i / 20f);
			t.ret(x, y + 1, 1, 2, 0x66FFFFFF);
		}
		// Clamped, so a zoom outside 1..10 keeps the cursor on the ruler.
		int mx = x0 + Math.round((x1 - x0) * Mth.m_14036_((float) (Math.log(z) / Math.log(10.0)), 0f, 1f));
		t.ret(mx - 1, y - 4, 3, 9, AMARELO); // o cursor: "você está aqui"

		long decorrido = Util.m_137550_() - comecouEm;
		if (decorrido < 4000L) {
			String dica = Component.m_237115_("braberix.peraos.zm.dica").getString();
			// 4 s ao todo; nos últimos 800 ms, desvanecendo
			int alfa = decorrido < 3200L ? 0xCC : Math.round(0xCC * (1f - (decorrido - 3200L) / 800f));
			t.texto(dica, (w - t.largura(dica, 0.6666667f)) / 2f, 34,
					(alfa << 24) | 0x00FFFFFF, 0.6666667f, true);
		}
		long decorridoFlash = Util.m_137550_() - flashEm;
		if (decorridoFlash < 220L) // flash branco da foto
			t.ret(0, 0, w, h, (Math.round(0xCC * (1f - decorridoFlash / 220f)) << 24) | 0x00FFFFFF);

		// a lente no topo
		t.arred(w / 2 - 3, 2, 6, 6, 3, 0xFF060609);
		t.arred(w / 2 - 1, 4, 2, 2, 1, 0xFF1E243C);
	}
}
