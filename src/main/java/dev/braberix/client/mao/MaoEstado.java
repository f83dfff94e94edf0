package dev.braberix.client.mao;

import com.mojang.blaze3d.platform.InputConstants;

import dev.braberix.BrabeRix;
import dev.braberix.client.peraos.PeraOS;
import dev.braberix.client.peraos.Tela;
import dev.braberix.client.peraos.ZoomRapido;
import dev.braberix.item.PhoneItem;
import dev.braberix.item.TabletItem;
import dev.braberix.net.C2SFoco;
import dev.braberix.net.C2SInspecionar;
import dev.braberix.net.CBNetwork;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;

/**
 * Estado das animações de equipar/guardar/inspecionar, POR MÃO. Cada mão carrega o seu
 * item.
 *
 * Guardar é o clipe {@code puxar} tocado de trás pra frente.
 */
@Mod.EventBusSubscriber(modid = "braberix", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MaoEstado {

    private MaoEstado() {}

    //H para inspecionar, rebindável.
    public static final KeyMapping INSPECIONAR = new KeyMapping("key.braberix.inspecionar",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H,
            "key.categories.braberix");

    /** Botão [Ligar] da tela do PeraOS; só vale com uma tela aberta. */
    public static final KeyMapping BOTAO_LIGAR = new KeyMapping("key.braberix.botao_ligar",
            KeyConflictContext.GUI, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_L,
            "key.categories.braberix");

    /** Tempo padrão de uma mistura de clipe. */
    private static final float MISTURA = 0.15F;

    /** Mistura ao cortar para outro clipe (inspeção interrompida ou encadeada). */
    private static final float MISTURA_CORTE = 0.2F;

    /** Mistura ao começar a guardar fora do {@code puxar}. */
    private static final float MISTURA_GUARDAR = 0.12F;

    /** Fração do {@code puxar} que o guardar toca, de trás pra frente. */
    private static final float GUARDAR = 0.65F;

    @SubscribeEvent
    public static void teclas(RegisterKeyMappingsEvent e) {
        e.register(INSPECIONAR);
        e.register(BOTAO_LIGAR);
        e.register(ZoomRapido.TECLA);
    }

    @SubscribeEvent
    public static void recarregar(RegisterClientReloadListenersEvent e) {
        e.registerReloadListener(AnimacaoMao.INSTANCIA);
    }

    /**
     * State of one hand, mutated in place by tick and the pose methods.
     */
    public static final class Lado {
        /** Há item ativo neste lado. */
        boolean ativo;
        @Nullable
        Item item;
        ItemStack stack = ItemStack.f_41583_;
        /**
         * -2 matches neither the off hand's -1 nor any hotbar slot.
         */
        int slot = -2;
        /** Clipe em curso; {@code "guardar"} no recolher. */
        String clipe = "parado";
        long inicio;

        /**
         * Instantâneo da pose mostrada quando a mistura começou — braços, item e cada
         * peça, para a troca partir de onde a mão estava.
         */
        final AnimacaoMao.Pose deBraco = new AnimacaoMao.Pose();
        final AnimacaoMao.Pose deBraco2 = new AnimacaoMao.Pose();
        final AnimacaoMao.Pose deItem = new AnimacaoMao.Pose();
        final Map<String, AnimacaoMao.Pose> dePecas = new HashMap<>();
        long misturaInicio;
        long misturaFim;
        long nanosConviver;
        /** Momento em que a tela do celular acende durante o puxar. */
        long ligarEm = Long.MIN_VALUE / 2;
        boolean ligou = true;

        /** Molas do celular na mão — uma por lado. */
        final Mola umaMao = new Mola(2.2F, 0.85F, 0F);
        final Mola espaco = new Mola(2.4F, 0.8F, 0F);
        final Mola olhando = new Mola(2.6F, 0.9F, 0F);
    }

    private static final Lado PRINCIPAL = new Lado();
    private static final Lado SECUNDARIA = new Lado();

    public static Lado lado(InteractionHand mao) {
        return mao == InteractionHand.MAIN_HAND ? PRINCIPAL : SECUNDARIA;
    }

    /**
     * Shared scratch poses for mixing. Each call overwrites them.
     */
    private static final AnimacaoMao.Pose TB = new AnimacaoMao.Pose();
    private static final AnimacaoMao.Pose TB2 = new AnimacaoMao.Pose();
    private static final AnimacaoMao.Pose TC = new AnimacaoMao.Pose();

    /** {@code esquerdo} = clipe pede {@code braco2}. */
    public record Primeira(boolean visivel, int luz, boolean esquerdo) {}

    /** Recusa do {@link #posePrimeira}: a mão guardou (ou o clipe sumiu). Constante para
     *  não alocar a cada frame. */
    private static final Primeira SUMIU = new Primeira(false, 0, false);

    /**
     * Pose da mão em primeira pessoa no instante atual. Durante uma troca de clipe a
     * pose é misturada com a anterior, para a mão partir de onde estava.
     */
    public static Primeira posePrimeira(Lado l, AnimacaoMao.Conjunto c,
                                   AnimacaoMao.Pose braco,
                                   AnimacaoMao.Pose braco2,
                                   AnimacaoMao.Pose item) {
        long agora = Util.m_137550_();
        AnimacaoMao.Clipe clipe;
        float t;
        if ("guardar".equals(l.clipe)) {
            // guardar has no clip of its own, and without puxar the hand counts as gone.
            clipe = c.p("puxar");
            if (clipe == null) return SUMIU;
            float g = clipe.duracao * GUARDAR;
            float tg = (agora - l.inicio) / 1000F;
            if (tg >= g) return SUMIU; //guardou por completo — a mão sumiu
            // The whole puxar is played backwards in g seconds, so guardar runs faster than puxar.
            // With duracao 1.0 s, g is 0.65 s, and tg 0.325 s gives t 0.5 s.
            t = clipe.duracao * (1F - tg / g);
        } else {
            clipe = c.p(l.clipe);
            if (clipe == null) { //clipe inexistente: volta ao parado
                l.clipe = "parado";
                l.inicio = agora;
                clipe = c.p("parado");
                // With neither clip available, nothing is written to the output poses.
                if (clipe == null) return new Primeira(true, 1, false);
            }
            t = (agora - l.inicio) / 1000F;
            // inicio moves to the end of the finished clip rather than to now, so parado keeps its
            // phase even when a frame arrives late. Without a parado clip, a finished non-looping
            // clip stays on its last pose.
            if (!clipe.laco && t >= clipe.duracao && c.p("parado") != null) {
                //Clipe sem laço terminou: segue no parado, contando do fim dele.
                l.inicio += (long) (clipe.duracao * 1000F);
                l.clipe = "parado";
                clipe = c.p("parado");
                t = (agora - l.inicio) / 1000F;
            }
        }
        clipe.osso("braco", t, braco);
        clipe.osso("braco2", t, braco2);
        clipe.osso("item", t, item);
        if (agora < l.misturaFim) {
            // Only reached while a blend runs, and misturaFim is then after misturaInicio, so the
            // divisor is positive.
            float a = suave((agora - l.misturaInicio)
                    / (float) (l.misturaFim - l.misturaInicio));
            braco.set(TB.set(l.deBraco).mistura(braco, a));
            // braco2 blends only when the new clip has it. Otherwise the clip's own value is left
            // as is.
            if (clipe.tem("braco2")) braco2.set(TB2.set(l.deBraco2).mistura(braco2, a));
            item.set(TC.set(l.deItem).mistura(item, a));
        }
        return new Primeira(true, clipe.nivelLuz(t), clipe.tem("braco2"));
    }

    /** Smoothstep. */
    private static float suave(float x) {
        x = Math.max(0F, Math.min(1F, x));
        return x * x * (3F - 2F * x);
    }

    /**
     * Pose de UMA peça móvel no tempo de agora. Repouso se a mão está guardando ou se o
     * clipe não anima a peça.
     */
    static AnimacaoMao.Pose pecaPrimeira(Lado l, AnimacaoMao.Conjunto c, String osso,
                                         AnimacaoMao.Pose out) {
        // Starting from rest keeps guardar, and any piece the clip does not animate, at rest while
        // still blending.
        repouso(c, osso, c.escala(), out);
        long agora = Util.m_137550_();
        if (!"guardar".equals(l.clipe)) {
            AnimacaoMao.Clipe clipe = c.p(l.clipe);
            if (clipe != null && clipe.tem(osso)) {
                clipe.osso(osso, (agora - l.inicio) / 1000F, out);
            }
        }
        //Peça sem instantâneo parte do repouso.
        if (agora < l.misturaFim) {
            AnimacaoMao.Pose de = l.dePecas.get(osso);
            float a = suave((agora - l.misturaInicio)
                    / (float) (l.misturaFim - l.misturaInicio));
            // TPECA is shared scratch, so the result is copied into out before the next call.
            out.set((de == null ? repouso(c, osso, c.escala(), TPECA) : TPECA.set(de))
                    .mistura(out, a));
        }
        return out;
    }

    /** Repouso de uma peça extra: rotação identidade e posição da peça (zero se não existe). */
    static AnimacaoMao.Pose repouso(AnimacaoMao.Conjunto c, String osso,
                                     float escala, AnimacaoMao.Pose out) {
        // Accepts a name with or without the peca_ prefix.
        AnimacaoMao.Peca p = c.pecas().get(osso.startsWith("peca_")
                ? osso.substring(5) : osso);
        out.rot.identity();
        if (p == null) {
            out.pos.zero();
        } else {
            p.repouso(escala, out.pos);
        }
        return out;
    }

    private static final AnimacaoMao.Pose TPECA = new AnimacaoMao.Pose();

    private static void trocar(Lado l, AnimacaoMao.Conjunto c, String clipe, float mistura) {
        AnimacaoMao.Pose b = new AnimacaoMao.Pose();
        AnimacaoMao.Pose b2 = new AnimacaoMao.Pose();
        AnimacaoMao.Pose it = new AnimacaoMao.Pose();
        // Must run before l.clipe changes, since it samples the pose being shown. It may itself
        // switch l to parado. Fresh poses are used because posePrimeira writes its blend through
        // TB, TB2 and TC, and passing those in would overwrite the input before mixing.
        posePrimeira(l, c, b, b2, it);
        //Cada peça parte da pose que mostrava na hora da troca.
        Map<String, AnimacaoMao.Pose> pecas = new HashMap<>();
        for (String nome : c.pecas().keySet()) {
            pecas.put("peca_" + nome, pecaPrimeira(l, c,
                    "peca_" + nome, new AnimacaoMao.Pose()));
        }
        l.dePecas.clear();
        l.dePecas.putAll(pecas);
        long agora = Util.m_137550_();
        l.deBraco.set(b);
        l.deBraco2.set(b2);
        l.deItem.set(it);
        l.misturaInicio = agora;
        l.misturaFim = agora + (long) (mistura * 1000F);
        l.clipe = clipe;
        l.inicio = agora;
    }

    /** Último item que saiu de cada mão, e quando. */
    private static final Item[] SAIU = new Item[2];
    /**
     * Long.MIN_VALUE / 2, like ligarEm, lets now minus this value stay positive without overflow,
     * so the 1500 ms and lighting checks are false until a real time is stored.
     */
    private static final long[] SAIU_EM = {Long.MIN_VALUE / 2, Long.MIN_VALUE / 2};

    /** O item que a animação desenha nesta mão. */
    public static ItemStack desenhando(InteractionHand mao) {
        Lado l = lado(mao);
        return l.ativo && l.stack != null ? l.stack : ItemStack.f_41583_;
    }

    private static void comecar(Lado l, ItemStack s, int slot) {
        l.ativo = true;
        l.item = s.m_41720_();
        l.stack = s;
        l.slot = slot;
        l.clipe = "puxar";
        l.inicio = Util.m_137550_();
        // 0 is always before now, so the equip starts without a blend.
        l.misturaFim = 0; //sem mistura no equipar
        l.umaMao.zerar();
        l.espaco.zerar();
        l.olhando.zerar();
        l.ligou = true;
        // With this ordinal index, 0 is the main hand and 1 the off hand. A match within 1500 ms
        // of the same Item leaving the other hand counts as a hand-to-hand pass. The entry is
        // cleared so it matches only once.
        int outra = l == PRINCIPAL ? 1 : 0;
        //Item passado de uma mão para a outra não religa a tela.
        boolean trocou = SAIU[outra] == s.m_41720_()
                && Util.m_137550_() - SAIU_EM[outra] < 1500L;
        if (trocou) SAIU[outra] = null;
        if (PhoneItem.is(s) && !trocou) {
            AnimacaoMao.Conjunto c = AnimacaoMao.de(s.m_41720_());
            AnimacaoMao.Clipe px = c == null ? null : c.p("puxar");
            // The screen lights at 82% of puxar, or at 328 ms when there is no puxar clip. A 1.0 s
            // puxar gives 820 ms.
            l.ligarEm = l.inicio + (long) ((px == null ? 0.4F
                    : px.duracao) * 1000F * 0.82F);
            l.ligou = false;
            //A tela sobe apagada e acende perto do fim do puxar.
            PeraOS.de(TabletItem.is(s) ? Tela.Modelo.TABLET
                    : Tela.Modelo.CELULAR).apagar();
        }
    }

    /** Começa a guardar: no meio do puxar, inverte de onde está; senão mistura para o guardar. */
    private static void guardar(Lado l, AnimacaoMao.Conjunto c) {
        AnimacaoMao.Clipe px = c.p("puxar");
        // Without puxar the hand cannot play guardar and goes inactive at once.
        if (px == null) { l.ativo = false; return; }
        long agora = Util.m_137550_();
        float g = px.duracao * GUARDAR;
        if ("puxar".equals(l.clipe)) {
            float tp = Math.min(px.duracao, (agora - l.inicio) / 1000F);
            l.clipe = "guardar";
            // Backdates inicio so that the formula in posePrimeira gives back exactly tp and the
            // hand reverses without a jump. With duracao 1.0 s and tp 0.4 s, tg is 0.39 s, which
            // maps to t 0.4 s.
            l.inicio = agora - (long) (g * (1F - tp / px.duracao) * 1000F);
        } else {
            trocar(l, c, "guardar", MISTURA_GUARDAR);
        }
    }

    /** Desfaz o recolher, voltando ao {@code puxar} no ponto correspondente. */
    private static void desguardar(Lado l, AnimacaoMao.Conjunto c) {
        AnimacaoMao.Clipe px = c.p("puxar");
        if (px == null) return;
        long agora = Util.m_137550_();
        float g = px.duracao * GUARDAR;
        float tg = Math.min(g, (agora - l.inicio) / 1000F);
        l.clipe = "puxar";
        // Inverse of the guardar mapping: the puxar resumes at the pose the reversed clip was
        // showing. With g 0.65 s and tg 0.13 s, puxar resumes at 0.8 s of 1.0 s.
        l.inicio = agora - (long) (px.duracao * (1F - tg / g) * 1000F);
    }

    /** Terminou de recolher? */
    private static boolean guardado(Lado l, AnimacaoMao.Conjunto c) {
        AnimacaoMao.Clipe px = c.p("puxar");
        // Without puxar it counts as already put away.
        return px == null || (Util.m_137550_() - l.inicio) / 1000F
                >= px.duracao * GUARDAR;
    }

    public static void tick(Minecraft mc) {
        LocalPlayer p = mc.f_91074_;
        if (p == null) {
            // Discards presses made without a player, so they do not fire when one appears.
            while (INSPECIONAR.m_90859_()) {} //sem jogador, descarta os cliques
            return;
        }
        boolean primeira = mc.f_91066_.m_92176_().m_90612_();
        //Registra o item que saiu de cada mão.
        for (InteractionHand mao : InteractionHand.values()) {
            Lado l = lado(mao);
            ItemStack s = p.m_21120_(mao);
            if (l.ativo && l.item != null && (s.m_41619_() || s.m_41720_() != l.item)) {
                SAIU[mao.ordinal()] = l.item;
                SAIU_EM[mao.ordinal()] = Util.m_137550_();
            }
        }
        // Runs after the loop above has recorded every hand's departure, so comecar for one hand
        // can see an item that left the other hand in this same tick.
        for (InteractionHand mao : InteractionHand.values()) {
            Lado l = lado(mao);
            ItemStack s = p.m_21120_(mao);
            Item item = s.m_41619_() ? null : s.m_41720_();
            int slot = mao == InteractionHand.MAIN_HAND
                    ? p.m_150109_().f_35977_ : -1;
            if (l.ativo) {
                AnimacaoMao.Conjunto c = l.item == null ? null : AnimacaoMao.de(l.item);
                boolean mesmo = item == l.item && slot == l.slot;
                if (c == null || c.primeira().isEmpty()) {
                    l.ativo = false; //sem clipe de primeira pessoa
                } else if ("guardar".equals(l.clipe)) {
                    if (mesmo) { //o item voltou — desfaz o recolher
                        desguardar(l, c);
                        l.stack = s;
                    } else if (guardado(l, c)) {
                        l.ativo = false;
                    }
                    // Called every tick while guardar runs, keeping the game's own equip height at
                    // zero so its item does not rise underneath.
                    segurarJogo(mao);
                } else if (mesmo) {
                    l.stack = s;
                    //Inspeção interrompida por golpe, uso do item ou tela aberta.
                    if (eInspecao(l.clipe) && (p.m_6117_() || p.f_20911_
                            || mc.f_91080_ != null)) {
                        // A golpe, item use or open screen cuts the inspection. The entity's
                        // INSPECOES entry is removed too, so the third-person pose stops with it.
                        trocar(l, c, "parado", MISTURA_CORTE);
                        INSPECOES.remove(p.m_19879_());
                    }
                } else {
                    // The put-away animation runs only when switching between hotbar slots. The
                    // off hand always has slot -1, and a changed item in the same slot deactivates
                    // at once.
                    if (slot != l.slot && slot >= 0 && l.slot >= 0) {
                        guardar(l, c);
                        segurarJogo(mao);
                    } else {
                        l.ativo = false;
                    }
                    if (mao == InteractionHand.MAIN_HAND) {
                        INSPECOES.remove(p.m_19879_());
                    }
                }
                // A hand that just went inactive falls through, so a new item can start in the
                // same tick.
                if (l.ativo) continue;
            }
            AnimacaoMao.Conjunto c = item == null ? null : AnimacaoMao.de(item);
            // In first person, waits until the game's renderer already holds the new item. If
            // reflection is unavailable, the animation starts at once.
            if (c == null || c.primeira().isEmpty()) continue;
            //Em primeira pessoa espera o jogo já mostrar o item novo na mão.
            if (primeira && campos() && mostrando(mc, mao) != item) continue;
            comecar(l, s, slot);
            if (mao == InteractionHand.MAIN_HAND) {
                INSPECOES.remove(p.m_19879_());
            }
        }
        //Acende a tela do celular quando o puxar passa do ponto de ligar.
        for (InteractionHand mao : InteractionHand.values()) {
            Lado l = lado(mao);
            if (!l.ativo || l.ligou || !PhoneItem.is(l.stack)) continue;
            // An extra 450 ms in first person, or 100 ms otherwise. With a 1.0 s puxar in first
            // person, the screen lights 1270 ms after the equip starts.
            if (Util.m_137550_() - l.ligarEm < (primeira ? 450 : 100)) continue;
            l.ligou = true;
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                    SoundEvents.f_12490_.m_203334_(), 2.0F, 0.16F));
            PeraOS.de(TabletItem.is(l.stack) ? Tela.Modelo.TABLET
                    : Tela.Modelo.CELULAR).acender();
        }

        // Drains every queued press in this tick, so repeated presses step through several
        // variations.
        while (INSPECIONAR.m_90859_()) {
            //Com tela aberta o clique é consumido sem inspecionar.
            if (mc.f_91080_ == null) {
                inspecionar(p);
            }
        }
    }

    private static void inspecionar(LocalPlayer p) {
        for (InteractionHand mao : InteractionHand.values()) {
            Lado l = lado(mao);
            if (l.ativo && l.item != null && !"guardar".equals(l.clipe)) {
                AnimacaoMao.Conjunto c = AnimacaoMao.de(l.item);
                if (c == null || c.p("inspecionar") == null) continue;
                //Inspeção já ativa passa para a próxima variação; senão começa na próxima do item.
                int n = variacoes(c);
                int v;
                // An inspection whose clip has run out has ended, even where no first-person hand
                // was drawn to move it on to parado.
                AnimacaoMao.Clipe atual = c.p(l.clipe);
                if (eInspecao(l.clipe) && atual != null && (atual.laco
                        || (Util.m_137550_() - l.inicio) / 1000F < atual.duracao)) {
                    // With a single variation, pressing again during an inspection does nothing.
                    // The break also skips the off hand.
                    if (n <= 1) break;
                    v = (variacao(l.clipe) + 1) % n;
                } else {
                    // PROXIMA is kept per Item, so the next press on that item starts at the
                    // following variation. With n 3 and v 2, the next one is 0.
                    v = PROXIMA.getOrDefault(l.item, 0) % n;
                }
                PROXIMA.put(l.item, (v + 1) % n);
                // MISTURA is used only when coming from a clip that is neither puxar nor an
                // inspection. Cutting out of puxar or another inspection uses MISTURA_CORTE.
                trocar(l, c, clipeInspecao(v), !"puxar".equals(l.clipe)
                        && !eInspecao(l.clipe) ? MISTURA : MISTURA_CORTE);
                INSPECOES.put(p.m_19879_(), new Inspecao(Util.m_137550_(),
                        mao == InteractionHand.MAIN_HAND, v, l.item));
                CBNetwork.sendToServer(new C2SInspecionar(
                        mao == InteractionHand.MAIN_HAND, v));
                // Only one hand inspects per press, and the main hand is tried first.
                return;
            }
        }
    }

    /** Próxima variação da inspeção, por item. */
    private static final Map<Item, Integer> PROXIMA = new HashMap<>();

    /** Nome do clipe da variação — variação 0 é o {@code inspecionar} de sempre. */
    static String clipeInspecao(int v) {
        return v <= 0 ? "inspecionar" : "inspecionar" + (v + 1);
    }

    /** {@code inspecionar2} → 1. Sem número → 0. */
    static int variacao(String clipe) {
        // Inverse of clipeInspecao. A suffix that does not parse gives 0, and inspecionar1 also
        // gives 0.
        if (clipe == null || clipe.length() <= "inspecionar".length()) return 0;
        try {
            return Math.max(0, Integer.parseInt(clipe.substring(
                    "inspecionar".length())) - 1);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean eInspecao(String clipe) {
        return clipe != null && clipe.startsWith("inspecionar");
    }

    /** Quantas inspeções consecutivas a arma tem, no mínimo 1. */
    static int variacoes(AnimacaoMao.Conjunto c) {
        // Counts only consecutive clips: inspecionar, inspecionar2 and inspecionar4 give 2. When
        // none exist the result is still 1.
        int n = 0;
        while (c.p(clipeInspecao(n)) != null) n++;
        return Math.max(1, n);
    }

    private static final AnimacaoMao.Pose TI = new AnimacaoMao.Pose();
    private static final AnimacaoMao.Pose TP = new AnimacaoMao.Pose();

    /**
     * Alguma mão está inspecionando? Preenche a pose atual do item e a de descanso
     * (início do {@code parado}), espelhadas para a mão esquerda.
     */
    static boolean inspecao(LocalPlayer p, AnimacaoMao.Pose agora, AnimacaoMao.Pose descanso) {
        for (InteractionHand mao : InteractionHand.values()) {
            Lado l = lado(mao);
            if (!l.ativo || l.item == null || !eInspecao(l.clipe)) continue;
            AnimacaoMao.Conjunto c = AnimacaoMao.de(l.item);
            AnimacaoMao.Clipe in = c == null ? null : c.p(l.clipe);
            AnimacaoMao.Clipe pa = c == null ? null : c.p("parado");
            if (in == null || pa == null) continue;
            in.osso("item", (Util.m_137550_() - l.inicio) / 1000F, agora);
            pa.osso("item", 0F, descanso);
            //O clipe é escrito para a mão direita.
            if (mao == InteractionHand.MAIN_HAND != (p.m_5737_() == HumanoidArm.RIGHT)) {
                espelho(agora);
                espelho(descanso);
            }
            return true;
        }
        return false;
    }

    static boolean inspecionando(InteractionHand mao) {
        Lado l = lado(mao);
        return l.ativo && eInspecao(l.clipe);
    }

    private static final AnimacaoMao.Pose TD = new AnimacaoMao.Pose();

    /** O parado usa as duas mãos com o item perto do centro? */
    static boolean duasMaosNoMeio(AnimacaoMao.Conjunto c) {
        AnimacaoMao.Clipe pa = c.p("parado");
        if (pa == null || !pa.tem("braco2")) return false;
        // 2.5 is in the clip's own position units.
        return Math.abs(pa.osso("item", 0F, TD).pos.x) < 2.5F;
    }

    /** O clipe atual desta mão usa as duas mãos ({@code braco2})? */
    static boolean duasMaos(InteractionHand mao) {
        Lado l = lado(mao);
        AnimacaoMao.Conjunto c = l.ativo && l.item != null
                ? AnimacaoMao.de(l.item) : null;
        // guardar borrows puxar, so it checks puxar for braco2.
        AnimacaoMao.Clipe k = c == null ? null : c.p(
                "guardar".equals(l.clipe) ? "puxar" : l.clipe);
        return k != null && k.tem("braco2");
    }

    /** Espelha a pose no eixo X. */
    static void espelho(AnimacaoMao.Pose pose) {
        pose.pos.x = -pose.pos.x;
        // Negating the y and z parts of the quaternion mirrors the rotation to match the negated x
        // position.
        pose.rot.set(pose.rot.x, -pose.rot.y, -pose.rot.z, pose.rot.w);
    }

    //Campos do ItemInHandRenderer, lidos por reflexão.
    private static boolean semCampos;
    private static Field altura;
    private static Field alturaAntes;
    private static Field alturaOutra;
    private static Field alturaOutraAntes;
    private static Field itemPrincipal;
    private static Field itemOutra;

    /** Localiza os campos uma vez; se falhar, desiste de vez. */
    private static boolean campos() {
        if (semCampos) return false;
        // altura is the cache marker: all six fields are set together, or altura is cleared on
        // failure.
        if (altura != null) return true;
        try {
            altura = ObfuscationReflectionHelper.findField(
                    ItemInHandRenderer.class, "f_109302_");
            alturaAntes = ObfuscationReflectionHelper.findField(
                    ItemInHandRenderer.class, "f_109303_");
            alturaOutra = ObfuscationReflectionHelper.findField(
                    ItemInHandRenderer.class, "f_109304_");
            alturaOutraAntes = ObfuscationReflectionHelper.findField(
                    ItemInHandRenderer.class, "f_109305_");
            itemPrincipal = ObfuscationReflectionHelper.findField(
                    ItemInHandRenderer.class, "f_109300_");
            itemOutra = ObfuscationReflectionHelper.findField(
                    ItemInHandRenderer.class, "f_109301_");
            return true;
        } catch (RuntimeException ex) {
            semCampos = true;
            altura = null;
            BrabeRix.LOG.warn("[BrabeRix] sem acesso à mão do jogo (o guardar no bolso "
                    + "fica sem segurar o próximo): {}", ex.toString());
            return false;
        }
    }

    /** Item que o JOGO desenha na mão — não o nosso. {@code null} se vazio ou sem acesso. */
    @Nullable
    private static Item mostrando(Minecraft mc, InteractionHand mao) {
        if (!campos()) return null;
        try {
            Object s = (mao == InteractionHand.MAIN_HAND ? itemPrincipal : itemOutra)
                    .get(mc.f_91063_.f_109055_);
            return s instanceof ItemStack st && !st.m_41619_() ? st.m_41720_() : null;
        } catch (IllegalAccessException ex) {
            return null;
        }
    }

    /** Zera a altura de equipar do jogo, para a mão dele não subir durante o guardar. */
    private static void segurarJogo(InteractionHand mao) {
        if (!campos()) return;
        try {
            ItemInHandRenderer r = Minecraft.m_91087_().f_91063_.f_109055_;
            boolean principal = mao == InteractionHand.MAIN_HAND;
            (principal ? altura : alturaOutra).setFloat(r, 0F);
            (principal ? alturaAntes : alturaOutraAntes).setFloat(r, 0F);
        } catch (IllegalAccessException | IllegalArgumentException ex) {
            // Any failure here disables every later reflection use.
            semCampos = true;
        }
    }

    /** Inspeção em andamento; {@code item} é o que estava na mão ({@code null} = desconhecido). */
    record Inspecao(long inicio, boolean principal, int variacao, @Nullable Item item) {}

    /** Foco de uma entidade: ligado ou não, a mão, e o início da transição. */
    record Foco(boolean ativo, boolean principal, long desde) {}

    private static final Map<Integer, Foco> FOCOS = new HashMap<>();

    /** Duração da transição do foco, em segundos. */
    private static final float MISTURA_FOCO = 0.32F;

    /**
     * Changes the foco without sending anything back to the server.
     */
    public static void focoRemoto(int entidade, boolean ativo, boolean principal) {
        mudarFoco(entidade, ativo, principal);
    }

    /** Muda o foco do jogador local e avisa o servidor. */
    public static void focoLocal(boolean ativo, boolean principal) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null) return;
        mudarFoco(p.m_19879_(), ativo, principal);
        CBNetwork.sendToServer(new C2SFoco(ativo, principal));
    }

    private static void mudarFoco(int entidade, boolean ativo, boolean principal) {
        Foco f = FOCOS.get(entidade);
        // The same state again does not restart the transition. A change of hand alone does
        // restart it from now.
        if (f != null && f.ativo() == ativo && f.principal() == principal) return;
        long agora = Util.m_137550_();
        //Inverter no meio da transição parte do ponto atual.
        long desde = agora;
        if (f != null && f.ativo() != ativo) {
            // Reversing mid-transition keeps the current weight. With MISTURA_FOCO at 0.32 s and
            // 0.08 s elapsed, a is 0.25 and desde goes back 0.24 s, so the new direction starts at
            // 0.75, which shows as 0.25. suave is symmetric, so the smoothed weight matches too.
            float a = Math.min(1F, (agora - f.desde()) / 1000F / MISTURA_FOCO);
            desde = agora - (long) ((1F - a) * MISTURA_FOCO * 1000F);
        }
        FOCOS.put(entidade, new Foco(ativo, principal, desde));
    }

    /** Peso do clipe de foco (0 a 1), suavizado; some do mapa ao terminar de desligar. */
    static float foco(LivingEntity e, boolean principal) {
        Foco f = FOCOS.get(e.m_19879_());
        if (f == null || f.principal() != principal) return 0F;
        float a = suave(Math.min(1F, (Util.m_137550_() - f.desde()) / 1000F / MISTURA_FOCO));
        if (f.ativo()) return a;
        // The entry is removed only when it is read with its own hand, so emFoco stays true until
        // then.
        if (a >= 1F) FOCOS.remove(e.m_19879_());
        return 1F - a;
    }

    static boolean emFoco(LivingEntity e) {
        return FOCOS.containsKey(e.m_19879_());
    }

    private static final Map<Integer, Inspecao> INSPECOES = new HashMap<>();

    static Map<Integer, Inspecao> inspecoes() { return INSPECOES; }

    /** Nível de luz do clipe de inspeção em terceira pessoa; 0 fora da inspeção. */
    static int luzTerceira(LivingEntity e, AnimacaoMao.Conjunto c, boolean principal) {
        Inspecao in = INSPECOES.get(e.m_19879_());
        AnimacaoMao.Clipe clipe = in == null ? null
                : c.p(clipeInspecao(in.variacao()));
        if (in == null || clipe == null || in.principal() != principal) return 0;
        float t = (Util.m_137550_() - in.inicio()) / 1000F;
        // The t < 0 check covers an inicio later than now.
        return t < 0F || t >= clipe.duracao ? 0 : clipe.nivelLuz(t);
    }

    /** Inspeção de outra entidade, vinda do servidor; guarda o item que ela tem na mão agora. */
    public static void inspecaoRemota(int entidade, boolean principal, int variacao) {
        Minecraft mc = Minecraft.m_91087_();
        Item item = null;
        if (mc.f_91073_ != null && mc.f_91073_.m_6815_(entidade) instanceof LivingEntity le) {
            ItemStack m = principal ? le.m_21205_() : le.m_21206_();
            item = m.m_41619_() ? null : m.m_41720_();
        }
        // The item is taken when the packet arrives. It is null when the entity is unknown or its
        // hand is empty.
        INSPECOES.put(entidade, new Inspecao(
                Util.m_137550_(), principal, variacao, item));
    }

    /**
     * FOCOS, PROXIMA and SAIU are kept.
     */
    public static void limpar() {
        INSPECOES.clear();
        for (Lado l : new Lado[] {PRINCIPAL, SECUNDARIA}) {
            l.ativo = false;
            l.item = null;
            l.stack = ItemStack.f_41583_;
            l.slot = -2;
        }
    }

    private static final AnimacaoMao.Pose T3 = new AnimacaoMao.Pose();

    /**
     * Output of poseTerceira, reset on every call.
     */
    public static final class Terceira {
        /** Rotação de cada osso. */
        public final Quaternionf braco = new Quaternionf();
        public final Quaternionf braco2 = new Quaternionf();
        public final Quaternionf cabeca = new Quaternionf();
        /** Pose do item. */
        public final AnimacaoMao.Pose item = new AnimacaoMao.Pose();
        /** O clipe usa o braço esquerdo. */
        public boolean esquerdo;
        /** Poses das peças móveis animadas. */
        public final Map<String, AnimacaoMao.Pose> pecas = new HashMap<>();
    }

    /**
     * Pose de terceira pessoa: {@code segurar} em laço, misturado com o foco e com a
     * inspeção em andamento.
     */
    public static void poseTerceira(LivingEntity e, AnimacaoMao.Conjunto c,
                                    boolean principal, Terceira out) {
        long agora = Util.m_137550_();
        AnimacaoMao.Clipe segurar = c.t("segurar");
        out.braco.identity();
        out.braco2.identity();
        out.cabeca.identity();
        out.item.pos.zero();
        out.item.rot.identity();
        out.esquerdo = false;
        out.pecas.clear();
        // Offsets each entity by 977 ms per id. max(1, …) avoids a modulo by zero on a zero-length
        // clip. A 2 s clip and id 3 give a 931 ms phase.
        if (segurar != null) {
            //Fase por entidade, para que não se movam em sincronia.
            float ts = ((agora + e.m_19879_() * 977L) % Math.max(1L,
                    (long) (segurar.duracao * 1000F))) / 1000F;
            out.braco.set(segurar.osso("braco", ts, T3).rot);
            out.braco2.set(segurar.osso("braco2", ts, T3).rot);
            out.cabeca.set(segurar.osso("cabeca", ts, T3).rot);
            out.item.set(segurar.osso("item", ts, T3));
            out.esquerdo = segurar.tem("braco2");
        }
        AnimacaoMao.Clipe foco = c.t("foco");
        float kf = foco == null ? 0F : foco(e, principal);
        if (kf > 0.001F) {
            float tf = ((agora + e.m_19879_() * 613L) % Math.max(1L,
                    (long) (foco.duracao * 1000F))) / 1000F;
            out.braco.slerp(foco.osso("braco", tf, T3).rot, kf);
            if (foco.tem("braco2")) {
                //Braço esquerdo sem pose própria parte do repouso.
                if (!out.esquerdo) out.braco2.identity();
                // When segurar has no braco2, the pose from segurar is dropped and the slerp
                // starts from rest.
                out.braco2.slerp(foco.osso("braco2", tf, T3).rot, kf);
                out.esquerdo = true;
            }
            out.cabeca.slerp(foco.osso("cabeca", tf, T3).rot, kf);
            out.item.mistura(foco.osso("item", tf, T3), kf);
        }
        Inspecao in = INSPECOES.get(e.m_19879_());
        AnimacaoMao.Clipe insp = in == null ? null
                : c.t(clipeInspecao(in.variacao()));
        // Falls back to the base inspecionar when the third-person set lacks this variation.
        if (insp == null && in != null) insp = c.t("inspecionar");
        if (in != null && insp != null && in.principal() == principal) {
            float ti = (agora - in.inicio()) / 1000F;
            ItemStack segura = principal ? e.m_21205_() : e.m_21206_();
            // A null item is unknown, and the item check is skipped. An early return leaves only
            // the segurar and foco pose, and no pieces.
            if (ti >= insp.duracao || e.f_20911_
                    || (in.item() != null && (segura.m_41619_()
                    || segura.m_41720_() != in.item()))) {
                INSPECOES.remove(e.m_19879_()); //acabou, golpeou ou trocou de item
                return;
            }
            // Ramps in over the first 0.15 s and out over the last 0.15 s. Clips shorter than 0.3
            // s never reach full weight. With ti 0.075 s, a is 0.5.
            float a = suave(Math.min(ti, insp.duracao - ti) / 0.15F); //entra e sai suavemente
            out.braco.slerp(insp.osso("braco", ti, T3).rot, a);
            if (insp.tem("braco2")) {
                out.braco2.slerp(insp.osso("braco2", ti, T3).rot, a);
                out.esquerdo = true;
            }
            out.cabeca.slerp(insp.osso("cabeca", ti, T3).rot, a);
            out.item.mistura(insp.osso("item", ti, T3), a);
            for (String nome : c.pecas().keySet()) {
                String osso = "peca_" + nome;
                if (insp.tem(osso)) {
                    // Pieces start from rest at the third-person scale, then blend in.
                    out.pecas.put(osso, repouso(c, osso, c.escala3p(), new AnimacaoMao.Pose())
                            .mistura(insp.osso(osso, ti, T3), a));
                }
            }
        }
    }

}
