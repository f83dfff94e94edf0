package dev.braberix.client.mao;

import dev.braberix.CBSons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Toca, na mão de cada entidade, os sons da animação de inspeção dos itens.
 *
 * <p>Cada som marca um momento da animação: a cada quadro a linha do tempo
 * avança e dispara os sons que a animação acabou de alcançar. O próprio
 * jogador ouve a sua mão em 2D; os outros são ouvidos em 3D, na posição do
 * dono. Quando a inspeção acaba ou o item muda, os sons saem com um fade curto.
 */
public final class SonsDaMao {

    private SonsDaMao() {}

    /** id do inspecionado → o que está tocando em cada mão. */
    private static final Map<Integer, Tocando> TOCANDO = new HashMap<>();
    /** Eventos criados para ids que não estão registrados no CBSons. */
    private static final Map<ResourceLocation, SoundEvent> EVENTOS = new HashMap<>();

    /** Um por animação+item empunhado em curso. */
    private static final class Tocando {
        final MaoEstado.Inspecao inspecao;
        final Item item;
        final List<Som> sons = new ArrayList<>();
        /**
         * Sounds whose time is in (ate, t] fire on a frame, so each one plays at most once per
         * entry.
         */
        float ate; // até aqui os sons já tocaram

        Tocando(MaoEstado.Inspecao inspecao, Item item, float ate) {
            this.inspecao = inspecao;
            this.item = item;
            this.ate = ate;
        }

        /**
         * Each sound is kept in the list so soltar can fade it. It is heard without position only
         * when dono is mc.f_91074_.
         */
        void tocar(Minecraft mc, LivingEntity dono, AnimacaoMao.Som s) {
            Som som = new Som(evento(s.som()), dono, s.vol(), s.tom(),
                    dono == mc.f_91074_);
            sons.add(som);
            mc.m_91106_().m_120367_(som);
        }

        void soltar() {
            for (Som s : sons) s.soltar();
        }
    }

    /** Avança os sons das inspeções em curso. */
    public static void quadro(Minecraft mc) {
        // With no world, every fade is started and the map emptied, so no sound keeps following a
        // stale entity.
        if (mc.f_91073_ == null) {
            // sem mundo, solta tudo
            for (Tocando t : TOCANDO.values()) t.soltar();
            TOCANDO.clear();
            return;
        }
        Map<Integer, MaoEstado.Inspecao> insp = MaoEstado.inspecoes();
        long agora = Util.m_137550_();

        // solta quem parou de inspecionar (ou trocou de item)
        Iterator<Map.Entry<Integer, Tocando>> it = TOCANDO.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Tocando> e = it.next();
            Tocando t = e.getValue();
            Entity ent = mc.f_91073_.m_6815_(e.getKey());
            // Compared by reference: a new Inspecao for the same id counts as stopped, so a
            // restarted inspection releases its old sounds and gets a fresh timeline below.
            boolean parou = insp.get(e.getKey()) != t.inspecao
                    || !(ent instanceof LivingEntity le)
                    || le.f_20911_ || !segura(le, t);
            if (parou) {
                t.soltar();
                it.remove();
            }
        }

        for (Map.Entry<Integer, MaoEstado.Inspecao> e : insp.entrySet()) {
            Entity ent = mc.f_91073_.m_6815_(e.getKey());
            if (!(ent instanceof LivingEntity le) || le.f_20911_) continue;
            MaoEstado.Inspecao in = e.getValue();
            ItemStack s = in.principal() ? le.m_21205_() : le.m_21206_();
            if (s.m_41619_()) continue;
            // A null in.item() accepts whatever is held in that hand.
            if (in.item() != null && s.m_41720_() != in.item()) continue; // segura outro agora
            AnimacaoMao.Conjunto c = AnimacaoMao.de(s.m_41720_());
            if (c == null) continue;
            List<AnimacaoMao.Som> sons = c.sons(MaoEstado.clipeInspecao(in.variacao()));
            if (sons.isEmpty()) continue;

            // Seconds since in.inicio(); started 1250 ms ago gives t = 1.25.
            float t = (agora - in.inicio()) / 1000f; // o relógio da animação

            Tocando tc = TOCANDO.get(e.getKey());
            if (tc == null) {
                // começa um pouco antes do instante atual
                tc = new Tocando(in, s.m_41720_(), Math.max(-1f, t - 0.15f));
                TOCANDO.put(e.getKey(), tc);
            }
            for (AnimacaoMao.Som som : sons)
                if (som.t() > tc.ate && som.t() <= t) tc.tocar(mc, le, som);
            // Max keeps ate from moving back if the clock steps back, so nothing replays.
            tc.ate = Math.max(tc.ate, t);
        }
    }

    /** Ainda segura o item da animação na mão onde a animação aconteceu? */
    private static boolean segura(LivingEntity le, Tocando t) {
        ItemStack s = t.inspecao.principal() ? le.m_21205_() : le.m_21206_();
        return !s.m_41619_() && s.m_41720_() == t.item;
    }

    /** ResourceLocation do JSON → evento registrado no CBSons, ou criado na hora. */
    private static SoundEvent evento(ResourceLocation id) {
        // Registered events win. Others are created once per id and reused afterwards.
        SoundEvent registrado = CBSons.porNome(id.toString());
        return registrado != null ? registrado
                : EVENTOS.computeIfAbsent(id, SoundEvent::m_262824_);
    }

    /**
     * Um som seguindo a mão do dono: em 3D para os outros, em 2D no próprio
     * ouvido. Soltar faz um fade curto antes de parar.
     */
    private static final class Som extends AbstractTickableSoundInstance {
        /**
         * The fade runs over 3 ticks: volume full × 2/3, then 1/3, then it stops.
         */
        private static final int SOLTA = 3; // ticks do fade de saída

        private final LivingEntity dono;
        private final boolean proprio;
        private final float cheio;
        /**
         * -1 while playing; from 0 upward it counts fade ticks.
         */
        private int soltando = -1;

        Som(SoundEvent ev, LivingEntity dono, float vol, float tom, boolean proprio) {
            super(ev, SoundSource.PLAYERS, SoundInstance.m_235150_());
            this.dono = dono;
            this.proprio = proprio;
            // The starting volume is kept so the fade scales from it, not from the already reduced
            // value.
            this.cheio = vol;
            this.f_119573_ = vol;
            this.f_119574_ = tom;
            this.f_119578_ = false;
            this.f_119579_ = 0;
            this.f_119582_ = proprio; // o próprio jogador: 2D, sem direção
            this.f_119580_ = proprio ? Attenuation.NONE : Attenuation.LINEAR;
            seguir();
        }

        private void seguir() {
            if (proprio) { // relativo: posição na origem
                this.f_119575_ = 0;
                this.f_119576_ = 0;
                this.f_119577_ = 0;
            } else {
                this.f_119575_ = dono.m_20185_();
                // um pouco abaixo dos olhos
                this.f_119576_ = dono.m_20188_() - 0.35;
                this.f_119577_ = dono.m_20189_();
            }
        }

        @Override
        public void m_7788_() {
            // In this case the sound stops at once, without a fade.
            if (dono.m_213877_()) {
                m_119609_();
                return;
            }
            seguir();
            if (soltando >= 0) {
                soltando++;
                // With SOLTA = 3 and cheio = 0.9, volume goes 0.6, 0.3, then 0 and stops.
                this.f_119573_ = cheio * Math.max(0f, 1f - soltando / (float) SOLTA);
                if (soltando >= SOLTA) m_119609_();
            }
        }

        /** Para com fade: a inspeção acabou ou o item mudou. */
        void soltar() {
            // Repeated calls do not restart a fade already under way.
            if (soltando < 0) soltando = 0;
        }

        @Override
        public boolean m_7784_() {
            return true;
        }
    }
}
