package dev.braberix.client.media;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.ClientClock;
import dev.braberix.client.ClientMp3s;
import dev.braberix.client.vlc.VlcEngine;
import dev.braberix.config.CBConfig;
import dev.braberix.server.ServerClock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Fachada da camada cliente de mídia. Topologia: {@link ScreenRuntime} → {@link MediaSession}
 * (fonte compartilhada) → {@link VideoSession}. Tudo é liberado por {@link #releaseAll()}.
 */
public final class MediaManager {
    private MediaManager() {}

    private static final int MAX_SOUNDS = 5; // canais de som de proximidade
    private static final int MAX_AUDIO_ONLY = 8; // sessões só de áudio com player
    private static final int IDLE_TICKS = 40; // ticks sem espectadores antes do dispose
    private static final int MAX_WARM = 3; // sessões aquecidas / pré-resolvidas

    /**
     * Insertion-ordered collections keep iteration, and so join order and the first-match search
     * in join(), deterministic.
     */
    private static final Set<ScreenBlockEntity> SCREENS = new LinkedHashSet<>();
    private static final Map<String, MediaSession> SESSIONS = new LinkedHashMap<>();
    private static final Map<Integer, Mp3Runtime> MP3S = new HashMap<>();

    // ---- ciclo de vida ----

    public static void onScreenLoaded(ScreenBlockEntity be) {
        SCREENS.add(be);
    }

    public static void onScreenUnloaded(ScreenBlockEntity be) {
        SCREENS.remove(be);
        // The runtime is disposed before clientData is cleared, so no runtime is left without a
        // dispose.
        if (be.clientData instanceof ScreenRuntime r) r.dispose();
        be.clientData = null;
    }

    public static ScreenRuntime runtime(ScreenBlockEntity be) {
        if (be.clientData instanceof ScreenRuntime r) return r;
        ScreenRuntime r = new ScreenRuntime(be);
        be.clientData = r;
        return r;
    }

    // ---- tick cliente ----

    public static void clientTick() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            // Without a world or player everything is released. The emptiness check keeps this
            // from repeating every tick.
            if (!SCREENS.isEmpty() || !SESSIONS.isEmpty()) releaseAll();
            return;
        }
        // mundo local: o relógio do servidor acompanha a pausa do jogo
        if (mc.m_91091_()) ServerClock.setSingleplayerPaused(mc.m_91104_());
        ImageCache.tick();

        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        long serverNow = ClientClock.serverNow();

        List<MediaDevice> screens = new ArrayList<>();
        List<MediaDevice> radios = new ArrayList<>();
        // Iterates over a copy because onScreenUnloaded removes from SCREENS inside the loop.
        for (ScreenBlockEntity be : SCREENS.toArray(ScreenBlockEntity[]::new)) {
            if (be.m_58901_() || be.m_58904_() != mc.f_91073_) {
                onScreenUnloaded(be);
                continue;
            }
            ScreenRuntime r = runtime(be);
            r.measure(cam);
            (be.type().audioOnly() ? radios : screens).add(r);
        }
        // Must run before the joins, because it appends MP3 runtimes to radios.
        syncMp3s(mc, cam, radios); // MP3 dos jogadores entram como rádios
        // celular com mídia entra como tela
        PhoneRuntime phone = PhoneRuntime.get();
        phone.tickLocal(mc);
        if (phone.program().hasMedia()) {
            phone.measure(cam);
            screens.add(phone);
        } else if (phone.session() != null) phone.dispose(); // mídia sumiu: solta sessão+canal

        // 1) vincular cada aparelho à sessão da sua fonte
        for (MediaSession s : SESSIONS.values()) s.beginTick();
        // Screens join before radios, so a radio can find a video session that already has viewers
        // this tick.
        for (MediaDevice d : screens) join(d, false);
        for (MediaDevice d : radios) join(d, true);

        // 1b) iniciar engines que as sessões em alcance vão precisar
        warmUp();

        // 2) orçamento de players
        int maxVideos = CBConfig.safe(CBConfig.MAX_ACTIVE_VIDEOS, 6);
        // Candidatos a player, ranqueados por score.
        List<MediaSession> videoCands = new ArrayList<>();
        List<MediaSession> audioCands = new ArrayList<>();
        for (MediaSession s : SESSIONS.values()) {
            if (s.viewers.isEmpty() || !s.wantsPlayer()) continue;
            (s.wantVideo ? videoCands : audioCands).add(s);
        }
        Comparator<MediaSession> byScore =
                Comparator.comparingDouble((MediaSession s) -> s.score).reversed();
        videoCands.sort(byScore);
        audioCands.sort(byScore);
        // Video and audio-only budgets are separate: the top maxVideos video sessions and the top
        // MAX_AUDIO_ONLY audio sessions by score.
        Set<MediaSession> allowed = new HashSet<>(videoCands.subList(0, Math.min(maxVideos, videoCands.size())));
        allowed.addAll(audioCands.subList(0, Math.min(MAX_AUDIO_ONLY, audioCands.size())));
        // Os próximos MAX_WARM vídeos fora do orçamento já resolvem a fonte.
        for (int i = maxVideos; i < Math.min(maxVideos + MAX_WARM, videoCands.size()); i++) {
            videoCands.get(i).preResolve();
        }
        // 3) canais de som: os MAX_SOUNDS aparelhos audíveis mais próximos
        List<MediaDevice> soundCands = new ArrayList<>();
        // Only devices whose session won a player slot compete for sound channels.
        for (MediaDevice d : screens) if (wantsSound(d, allowed)) soundCands.add(d);
        for (MediaDevice d : radios) if (wantsSound(d, allowed)) soundCands.add(d);
        // Ties in soundDistance are broken by geometric distance.
        soundCands.sort(Comparator.comparingDouble(MediaDevice::soundDistance)
                .thenComparingDouble(MediaDevice::distance));
        Set<MediaDevice> soundAllowed = new HashSet<>(soundCands.subList(0, Math.min(MAX_SOUNDS, soundCands.size())));
        // Sessões permitidas visíveis ou audíveis concorrem ao aquecimento.
        List<MediaSession> warmCands = new ArrayList<>();
        for (MediaSession s : allowed) {
            if (!s.anyVisible && !s.anyAudible) continue;
            warmCands.add(s);
        }
        warmCands.sort(byScore);
        Set<MediaSession> warmAllowed = new HashSet<>(warmCands.subList(0, Math.min(MAX_WARM, warmCands.size())));

        // 4) estado/lifecycle
        Iterator<MediaSession> itS = SESSIONS.values().iterator();
        while (itS.hasNext()) {
            MediaSession s = itS.next();
            if (s.viewers.isEmpty()) {
                // A session with no viewers is disposed after more than IDLE_TICKS idle ticks. The
                // iterator's remove keeps the loop valid.
                if (++s.idleTicks > IDLE_TICKS) {
                    s.dispose();
                    itS.remove();
                }
                continue;
            }
            s.tick(serverNow, allowed.contains(s), warmAllowed.contains(s));
        }

        // 5) som: todo device é atualizado
        for (MediaDevice d : screens) tickSound(d, soundAllowed);
        for (MediaDevice d : radios) tickSound(d, soundAllowed);
        // Counts granted video slots, not players actually running.
        lastActiveVideos = Math.min(maxVideos, videoCands.size());
    }

    /** Inicia o VLC e o yt-dlp de antemão quando alguma sessão em alcance vai precisar deles. */
    private static void warmUp() {
        boolean vlc = false;
        boolean ytdlp = false;
        for (MediaSession s : SESSIONS.values()) {
            if (s.viewers.isEmpty() || !s.anyInRange) continue;
            String u = s.program.currentUrl();
            // Any URL not guessed as IMAGE, including an unknown guess, starts VLC.
            if (MediaUrls.guess(u) != MediaUrls.Kind.IMAGE) vlc = true;
            if (s.needsResolver()) ytdlp = true;
        }
        // Start is requested only from NOT_STARTED, so it is not repeated while starting or
        // running.
        if (vlc && VlcEngine.state() == VlcEngine.State.NOT_STARTED) {
            VlcEngine.startAsync(FMLPaths.GAMEDIR.get());
        }
        if (ytdlp) YtDlp.warmUp();
    }

    /** Vincula o aparelho à sessão da sua fonte; rádios reaproveitam uma sessão ativa da mesma base. */
    private static void join(MediaDevice d, boolean audioOnly) {
        SourceRef ref = d.resolveSource();
        if (ref == null) {
            d.attach(null);
            return;
        }
        MediaSession s = null;
        if (audioOnly) { // rádio/caixa entram na sessão-vídeo do próprio canal se houver
            for (MediaSession other : SESSIONS.values()) {
                // Matches keys shaped "base|…". The first session in insertion order that has
                // viewers wins.
                if (!other.viewers.isEmpty() && other.key.startsWith(ref.base() + "|")) {
                    s = other;
                    break;
                }
            }
        }
        if (s == null) s = SESSIONS.computeIfAbsent(ref.key(), MediaSession::new);
        s.addViewer(d, ref);
        d.attach(s);
    }

    private static boolean wantsSound(MediaDevice d, Set<MediaSession> allowed) {
        MediaSession s = d.session();
        return s != null && allowed.contains(s) && d.audible() && !d.muted();
    }

    private static void tickSound(MediaDevice d, Set<MediaDevice> soundAllowed) {
        MediaSession s = d.session();
        d.sink.tick(s == null ? null : s.video, soundAllowed.contains(d));
    }

    // ---- MP3 dos jogadores ----

    private static void syncMp3s(Minecraft mc, Vec3 cam, List<MediaDevice> radios) {
        long now = System.currentTimeMillis();
        int me = mc.f_91074_.m_19879_();
        // entradas do catálogo → runtimes (troca de música recria o runtime)
        for (ClientMp3s.View v : new ArrayList<>(ClientMp3s.all())) {
            // entidade ausente há mais de 10s (relógio local): descarta a entrada
            if (v.entityId() != me && mc.f_91073_.m_6815_(v.entityId()) == null && now - v.receivedAt() > 10_000) {
                ClientMp3s.remove(v.entityId());
                continue;
            }
            Mp3Runtime r = MP3S.get(v.entityId());
            // A different MP3 id disposes the old runtime and builds a new one.
            if (r != null && !r.mp3Id().equals(v.state().id)) {
                r.dispose();
                r = null;
            }
            if (r == null) {
                r = new Mp3Runtime(v);
                MP3S.put(v.entityId(), r);
            }
            r.view = v;
        }
        Iterator<Map.Entry<Integer, Mp3Runtime>> it = MP3S.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // Drops runtimes whose catalog entry is gone, including entries removed earlier in
            // this call.
            if (ClientMp3s.get(e.getKey()) == null) {
                e.getValue().dispose();
                it.remove();
                continue;
            }
            e.getValue().measure(cam);
            radios.add(e.getValue()); // entra no bolo de som/sessão como qualquer device
        }
    }

    @Nullable
    public static MediaDevice myMp3() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ == null ? null : MP3S.get(mc.f_91074_.m_19879_());
    }

    @Nullable
    public static MediaDevice mp3Device(int entityId) {
        return MP3S.get(entityId);
    }

    // ---- descarga ----

    public static void releaseAll() {
        // SCREENS is cleared only after the loop, not inside it.
        for (ScreenBlockEntity be : SCREENS) {
            if (be.clientData instanceof ScreenRuntime r) r.dispose();
            be.clientData = null;
        }
        SCREENS.clear();
        for (Mp3Runtime r : MP3S.values()) r.dispose();
        MP3S.clear();
        PhoneRuntime.get().dispose();
        for (MediaSession s : SESSIONS.values()) s.dispose();
        SESSIONS.clear();
        ImageCache.clear();
        MediaProbe.clear();
        // Telemetry resets with everything else.
        lastActiveVideos = 0;
    }

    // ---- telemetria (F3 / debug) ----

    private static int lastActiveVideos;

    public static Collection<ScreenBlockEntity> loaded() {
        return Collections.unmodifiableCollection(SCREENS);
    }

    public static int loadedScreens() {
        return SCREENS.size();
    }

    public static int activeVideos() {
        return lastActiveVideos;
    }

    public static int sessions() {
        return SESSIONS.size();
    }
}
