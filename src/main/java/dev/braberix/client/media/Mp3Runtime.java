package dev.braberix.client.media;

import dev.braberix.client.ClientMp3s;
import dev.braberix.config.CBConfig;
import dev.braberix.net.C2SMp3Info;
import dev.braberix.net.CBNetwork;
import dev.braberix.portable.Mp3State;
import dev.braberix.screen.MediaProgram;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * MP3 portátil carregado por uma entidade: não tem tela, só som.
 *
 * O som sai do portador, então o alcance é medido a partir da entidade;
 * o aparelho do próprio jogador toca sem espacialização.
 */
final class Mp3Runtime extends MediaDevice {

    final int entityId;
    ClientMp3s.View view;
    @Nullable private Entity carrier;

    Mp3Runtime(ClientMp3s.View view) {
        this.entityId = view.entityId();
        this.view = view;
    }

    /** Se o portador é o próprio jogador. */
    boolean mine() {
        var mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && mc.f_91074_.m_19879_() == entityId;
    }

    UUID mp3Id() {
        return view.state().id;
    }

    @Override @Nullable public MediaProgram program() {
        return view.state().program;
    }

    @Override boolean alive() {
        return carrier != null && !carrier.m_213877_();
    }

    @Override void measure(Vec3 camera) {
        var mc = Minecraft.m_91087_();
        // The carrier is looked up again on every measure, and alive() reads it, so it is false
        // until the first measure finds the entity.
        carrier = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(entityId);
        var st = view.state();
        visible = false; // o aparelho não tem tela
        if (carrier == null) {
            // Score for a missing carrier overflows to negative infinity (600 - MAX_VALUE * 4),
            // which ranks it below every other device.
            distance = Double.MAX_VALUE;
            inRange = audible = false;
            return;
        }
        boolean mine = mine();
        // The player's own device is at distance 0 and audible whatever its speaker and range
        // settings are.
        distance = mine ? 0 : carrier.m_146892_().m_82554_(camera);
        audible = mine || (st.speaker && distance <= st.range);
        // Stays in range 16 units beyond the audible range, e.g. range 32 is audible up to 32 and
        // in range up to 48.
        inRange = audible || (st.speaker && distance <= st.range + 16);
    }

    @Override double score() {
        // o próprio aparelho tem prioridade máxima; os de perto perdem com a distância
        return mine() ? 9000 : 600 - distance * 4;
    }

    @Override int wantedHeight() {
        return 240;
    }

    @Override @Nullable SourceRef resolveSource() {
        var st = view.state();
        if (carrier == null || !st.program.hasMedia()) {
            ownStatus = ScreenRuntime.Status.IDLE;
            return null;
        }
        String cacheKey = "mp3:" + st.id;
        // Copied to a local so the reporter keeps this id even if view is replaced later.
        var id = st.id;
        // Only the client whose player carries the device reports to the server, and never for an
        // image. Every other client gets a no-op.
        SourceRef.Reporter reporter =
                mine() ? (serial, ms, image) -> {
                    if (!image) CBNetwork.sendToServer(new C2SMp3Info(id, serial, ms));
                } : (serial, ms, image) -> {};
        return new SourceRef(cacheKey + "|", cacheKey, st.program, reporter, null);
    }

    @Override boolean hasScreen() {
        return false; // o aparelho não tem tela
    }

    @Override boolean muted() {
        return view.state().muted;
    }

    @Override boolean spatialSound() {
        // The player's own device never plays spatially, even with the speaker on.
        return view.state().speaker && !mine();
    }

    @Override int audioRange() {
        return view.state().range;
    }

    @Override Vec3 soundPosition() {
        var c = carrier;
        // Raised by 0.6 times m_20206_() above the carrier's position.
        return c == null ? Vec3.f_82478_ : c.m_20182_().m_82520_(0, c.m_20206_() * 0.6, 0);
    }

    @Override float soundVolume(VideoSession owner) {
        var st = view.state();
        if (st.muted) return 0;
        // e.g. volume 0.8 with personal volume 50 gives 0.4, then scaled by the owner's fade.
        float v = st.volume * (CBConfig.safe(CBConfig.PERSONAL_VOLUME, 100) / 100f) * owner.fade();
        // o seu não é silenciado com a janela fora de foco
        boolean meu = Minecraft.m_91087_().f_91074_ != null
                && entityId == Minecraft.m_91087_().f_91074_.m_19879_();
        if (!meu && CBConfig.safe(CBConfig.MUTE_UNFOCUSED, true)
                && !Minecraft.m_91087_().m_91302_()) {
            v = 0;
        }
        return v;
    }

    @Override String debugName() {
        return "mp3 de " + (carrier == null ? "#" + entityId : carrier.m_7755_().getString());
    }
}
