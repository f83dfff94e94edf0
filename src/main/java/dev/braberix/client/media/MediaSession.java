package dev.braberix.client.media;

import dev.braberix.BrabeRix;
import dev.braberix.client.files.ClientFiles;
import dev.braberix.client.vlc.LibVlc;
import dev.braberix.client.vlc.VlcEngine;
import dev.braberix.client.vlc.VlcPlayer;
import dev.braberix.files.FileRef;
import dev.braberix.screen.MediaProgram;
import dev.braberix.security.UrlPolicy;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Sessão de mídia de uma fonte no cliente: fotos ({@link ImageCache}) e vídeos ({@link
 * VideoSession}), com pré-carregamento e aquecimento do próximo item da fila.
 */
final class MediaSession
{
    /** Desliga a imagem do vídeo depois de tanto tempo sem ninguém olhando. */
    private static final long HIDE_VIDEO_AFTER_MS = 5000;
    /** Só pré-carrega o próximo depois de tanto tempo tocando o atual. */
    private static final long PREFETCH_AFTER_MS = 2000;

    /** Abre o próximo quando falta até isto para o fim do item atual. */
    private static final long WARM_WINDOW_MS = 8 * 60_000;

    /** Um próximo aberto há mais que isto é jogado fora e refeito. */
    private static final long WARM_MAX_AGE_MS = 20 * 60_000;
    /** Prazo para o próximo aberto chegar a pausado; depois disso conta como falha. */
    private static final long WARM_TIMEOUT_MS = 25_000;
    /** Carência depois que o aquecimento deixa de ser permitido, antes de largar o próximo. */
    private static final long WARM_GRACE_MS = 10_000;

    private static final boolean DEBUG =
        Boolean.getBoolean("braberix.debugvlc");

    final String key;

    /* atualizado a partir do primeiro viewer de cada tique. */
    MediaProgram program = new MediaProgram();
    SourceRef.Reporter reporter = (itemSerial, durationMs, isImage) -> {};
    @Nullable String filter;

    final List<MediaDevice> viewers = new ArrayList<>();

    /* agregado da plateia, montado a cada tique. */
    boolean wantVideo;
    boolean anyVisible;
    boolean anyAudible;
    boolean anyInRange;
    double score;
    int maxHeight = 240;
    /**
     * Reset to 0 whenever a viewer is added in this tick.
     */
    int idleTicks;

    /* item + caminho resolvido. */
    private String url = "";
    /**
     * MIN_VALUE means no item yet; it also makes prefetchedSerial differ from any real serial.
     */
    private int serial = Integer.MIN_VALUE;
    private CompletableFuture<MediaUrls.Kind> probe;
    private CompletableFuture<YtDlp.Resolved> resolving;
    private boolean resolvedForVideo;
    private MediaUrls.Kind kind;

    /* (FOTOS: ImageCache) */
    private ImageCache.Entry image;

    /* (VÍDEOS: VideoSession) */
    VideoSession video;
    private ResourceLocation posterId;
    private int posterW;
    private int posterH;
    private boolean reported;

    private String title = "";
    private boolean live;
    private long playingSince;
    private long hiddenSince;
    private long itemSince;
    /** O vídeo não pôde tocar no último tique; ao voltar, o tempo do item recomeça. */
    private boolean waiting;
    private long releaseAt;

    /* arquivo do server: caminho local no cache e progresso do download. */
    @Nullable private FileRef file;
    @Nullable private Path fileLocal;
    /**
     * -1 means no download in progress.
     */
    private float download = -1f;

    private ScreenRuntime.Status status = ScreenRuntime.Status.LOADING;
    private String message = "";
    private int retries;
    private long retryAt;

    /* prefetch do próximo item: baixa a imagem antes da hora dela. */
    private int prefetchedSerial = Integer.MIN_VALUE;
    @Nullable private CompletableFuture<MediaUrls.Kind> prefetchProbe;
    private String prefetchUrl = "";
    @Nullable private ImageCache.Entry prefetchImage;

    /* próximo item aberto e pausado no começo, pronto para virar o atual. */
    private record Warm(String url, String direct, VlcPlayer player, boolean video, String title, long openedAt) {}

    @Nullable private Warm warm;
    @Nullable private CompletableFuture<YtDlp.Resolved> warmResolving;
    private String warmResolvingUrl = "";
    private boolean warmResolvedForVideo;
    private String warmFailedUrl = "";
    private long warmAllowedAt;
    /** O item atual veio de um próximo aquecido e ainda não apareceu. */
    private boolean seamless;

    MediaSession(String key)
    {
        this.key = key;
    }

    // =========================== leitura de fora ===========================

    ScreenRuntime.Status status()
    {
        return status;
    }

    String message()
    {
        return message;
    }

    /** Este item é uma imagem (estática). */
    boolean isImage()
    {
        return kind == MediaUrls.Kind.IMAGE;
    }

    String title()
    {
        return title;
    }

    float downloadProgress()
    {
        return download;
    }

    boolean isLive()
    {
        // Precedence: this is live || (video open && playing && not seekable). A non-seekable
        // player counts as live only while playing.
        return live || video != null && video.state() == LibVlc.STATE_PLAYING
            && !video.player.seekable();
    }

    /** Duração informada pelo VLC, em ms (0 sem vídeo aberto). */
    long playerLengthMs()
    {
        return video != null ? video.player.lengthMs() : 0;
    }

    /** Linha de depuração desta sessão. */
    String debug()
    {
        return key
            + " " + (kind == null ? "?" : kind.name())
            + (file != null ? " arquivo=" + file.shortHash()
                + (fileLocal != null ? "" : " baixando " + Math.round(download * 100) + "%") : "")
            + (video != null ? " [" + video.debug()
                + (video.player.videoOff() ? " img=desligada" : "") + "]" : "")
            + (posterId != null ? " pôster" : "")
            + (image != null ? " img=" + image.status() : "")
            + " vê=" + viewers.size()
            + (prefetchedSerial == serial ? " próx=pré-carregado" : "")
            + (warm != null ? " próx=aquecido(" + warm.player().state() + ")" : "");
    }

    /** Limpa a plateia do tique anterior. */
    void beginTick()
    {
        viewers.clear();
        anyInRange = anyAudible = anyVisible = wantVideo = false;
        // Starts at negative infinity so the first viewer's score always wins max. With no viewers
        // it stays negative infinity.
        score = Double.NEGATIVE_INFINITY;
        // 240 is a floor; viewers with a screen can only raise it.
        maxHeight = 240;
    }

    /** Anota um device da plateia desta sessão. */
    void addViewer(MediaDevice d, SourceRef ref)
    {
        /* o programa vem do primeiro viewer do tique. */
        if (viewers.isEmpty())
        {
            program = ref.program();
            reporter = ref.reporter();
            filter = ref.filter();
        }

        viewers.add(d);
        idleTicks = 0;

        boolean hasScreen = d.hasScreen();
        if (hasScreen && (d.visible() || d.audible())) wantVideo = true;
        anyVisible |= hasScreen && d.visible();
        anyAudible |= d.audible();
        anyInRange |= d.inRange();
        /* quem já tem vídeo aberto ganha prioridade. */
        score = Math.max(score, d.score() + (video != null ? 150 : 0));
        if (hasScreen) maxHeight = Math.max(maxHeight, d.wantedHeight());
    }

    /* ================================ tick ================================ */

    /** A plateia pede um player para este item? */
    boolean wantsPlayer()
    {
        if (!anyInRange || kind == MediaUrls.Kind.IMAGE) return false;
        if (status == ScreenRuntime.Status.BLOCKED || status == ScreenRuntime.Status.NO_VLC)
        {
            return false;
        }
        return wantVideo || anyAudible;
    }

    /** Começa a resolver pelo {@code yt-dlp} o item atual antes de abrir o player. */
    void preResolve()
    {
        if (video != null || resolving != null || kind == MediaUrls.Kind.IMAGE) return;

        String u = program.currentUrl();

        // Runs only once tick has adopted this URL as url; playlists are never resolved.
        if (u.isEmpty() || !u.equals(url) || !YtDlp.needsResolver(u) || MediaUrls.isPlaylist(u)) return;

        resolving = YtDlp.resolve(u, maxHeight, !wantVideo);
        resolvedForVideo = wantVideo;
    }

    /** O item atual passa pelo yt-dlp? */
    boolean needsResolver()
    {
        String u = program.currentUrl();
        return !u.isEmpty() && YtDlp.needsResolver(u);
    }

    /**
     * @param videoAllowed se o vídeo pode tocar neste tique.
     * @param warmAllowed  se o próximo item pode ser aquecido neste tique.
     */
    void tick(long serverNow, boolean videoAllowed, boolean warmAllowed)
    {
        String u = program.currentUrl();

        if (!u.equals(url) || program.serial() != serial)
        {
            /* item novo: solta tudo do anterior. Um próximo aberto e pausado que ainda
               serve vira o atual; nesse caso o pôster do anterior fica na tela. */
            boolean hadItem = serial != Integer.MIN_VALUE && !url.isEmpty();
            // takeWarm must run before dropAll: whether a warm player is adopted decides whether
            // dropAll keeps the previous poster on screen during the switch.
            Warm w = takeWarm(u);
            // takeWarm has already cleared warm, so only the adopted player (if any) survives this
            // drop.
            dropAll(w != null);
            url = u;
            serial = program.serial();
            kind = null;
            probe = null;
            resolving = null;
            reported = false;
            title = program.currentTitle();
            live = false;
            playingSince = 0;
            itemSince = System.currentTimeMillis();
            retries = 0;
            retryAt = 0;
            message = "";
            status = ScreenRuntime.Status.LOADING;
            seamless = false;
            switchAt = hadItem ? itemSince : 0;
            switchPlayingAt = 0;
            switchWarm = w != null;
            /* arquivo do server: a fonte é o cache local. */
            file = FileRef.parse(u);
            fileLocal = null;
            download = -1f;

            UrlPolicy.Check c = UrlPolicy.checkSyntax(u);
            if (c.status() != UrlPolicy.Status.OK)
            {
                // A warm player already taken for a blocked link is never adopted, so it is
                // released here to avoid leaking it.
                if (w != null) w.player().release(null);
                status = ScreenRuntime.Status.BLOCKED;
                message = c.status().key;
                return;
            }

            if (w != null)
            {
                kind = MediaUrls.Kind.VIDEO;
                if (!w.title().isEmpty()) title = w.title();
                video = VideoSession.adopt(w.player(), w.direct());
                seamless = true;
                if (DEBUG)
                {
                    BrabeRix.LOG.info("[BrabeRix/troca] próximo já estava aberto (há {} s): soltando o pause | {}",
                        (itemSince - w.openedAt()) / 1000, title.isEmpty() ? u : title);
                }
            }
        }

        /* ========= bloqueado pela política de URLs ========= */
        if (status == ScreenRuntime.Status.BLOCKED)
        {
            dropWarm();
            return;
        }

        /* ninguém no alcance: solta tudo. */
        if (!anyInRange)
        {
            dropAll(false);
            dropWarm();
            switchAt = 0;
            status = ScreenRuntime.Status.STANDBY;
            return;
        }

        /* ========= ARQUIVO do server: baixa e reproduz do cache ========= */
        if (file != null)
        {
            ClientFiles.State fs = ClientFiles.ensure(file);
            // Once READY, the local path is kept for the item, and later ticks no longer look at
            // the download phase.
            if (fileLocal == null) switch (fs.phase())
            {
                case READY ->
                {
                    fileLocal = fs.path();
                    download = -1;
                }
                case DOWNLOADING ->
                {
                    download = fs.progress();
                    status = ScreenRuntime.Status.LOADING;
                    return;
                }
                case FAILED ->
                {
                    download = -1;
                    status = ScreenRuntime.Status.ERROR;
                    message = fs.error();
                    return;
                }
                default ->
                {
                }

            }
        }

        /* ========= classifica o item: imagem ou vídeo ========= */
        if (kind == null)
        {
            if (probe == null) probe = MediaProbe.classify(url);
            if (!probe.isDone())
            {
                status = ScreenRuntime.Status.LOADING;
                return;
            }
            // A failed probe is treated as video, so the player gets to try the link.
            kind = probe.isCompletedExceptionally() ? MediaUrls.Kind.VIDEO : probe.join();
        }

        long now = System.currentTimeMillis();

        /* ================= FOTO ================= */
        if (kind == MediaUrls.Kind.IMAGE)
        {
            // Reported only once per item: the reported flag is reset only when the item changes.
            report(0, true);

            if (image == null) image = ImageCache.acquire(u);

            switch (image.status())
            {
                case READY ->
                {
                    status = ScreenRuntime.Status.PLAYING;
                    if (playingSince == 0) playingSince = now;
                }
                case LOADING -> status = ScreenRuntime.Status.LOADING;
                case ERROR ->
                {
                    status = ScreenRuntime.Status.ERROR;
                    message = image.error();
                }
                default ->
                {
                }

            }

            prefetchNext(now);
            return;
        }

        /* ================= vídeo não permitido agora =================
         *
         * O player aberto segue alguns segundos; depois é solto, guardando o último
         * quadro como pôster.
         */
        if (!videoAllowed)
        {
            waiting = true;
            dropWarm();
            switchAt = 0;
            if (video != null)
            {
                video.tick(program, serverNow);
                // The first denied tick sets a 4 s deadline. Meanwhile the player keeps following
                // the program clock, and at the deadline it is released with its last frame as a
                // poster.
                if (releaseAt == 0) releaseAt = now + 4000;
                else if (now >= releaseAt)
                {
                    releaseVideo(true);
                }
            }

            if (video == null && status != ScreenRuntime.Status.ERROR)
            {
                status = ScreenRuntime.Status.STANDBY;
            }

            return;
        }

        // Any permitted tick cancels a pending release, so a brief denial does not close the
        // player.
        releaseAt = 0;

        /* voltou a poder tocar: sem player aberto, o tempo do item recomeça agora. */
        if (waiting)
        {
            waiting = false;
            // Only without an open player; a player that stayed open keeps the item's original
            // start time.
            if (video == null) itemSince = now;
        }

        /* ========= VÍDEO: yt-dlp resolve -> player abre ========= */
        boolean resolver = YtDlp.needsResolver(u);

        /* link de playlist não toca: avisa para importar os vídeos. */
        if (resolver && MediaUrls.isPlaylist(u))
        {
            status = ScreenRuntime.Status.ERROR;
            message = "isto é um link de playlist: cole de novo na tela para importar os vídeos";
            return;
        }

        // Also resolves again when wantVideo changed since the last resolution, because audio-only
        // and video resolve differently.
        if (resolver && video == null && now >= retryAt
            && (resolving == null || resolvedForVideo != wantVideo))
        {
            resolving = YtDlp.resolve(u, maxHeight, !wantVideo);
            resolvedForVideo = wantVideo;
        }

        switch (VlcEngine.state())
        {
            case NOT_STARTED, STARTING ->
            {
                VlcEngine.startAsync(FMLPaths.GAMEDIR.get());
                status = ScreenRuntime.Status.LOADING;
                return;
            }
            case FAILED ->
            {
                status = ScreenRuntime.Status.NO_VLC;
                message = VlcEngine.failure();
                return;
            }

            default ->
            {
            }

        }

        /* player aberto só com som, mas agora alguém quer a imagem: fecha para reabrir. */
        if (video != null && wantVideo && !video.video)
        {
            // Released without a poster, and resolving is cleared so the next tick resolves again
            // with video.
            releaseVideo(false);
            resolving = null;
            return;
        }

        /* BACKOFF: depois de um erro não reabre em loop. */
        if (video == null && now < retryAt)
        {
            status = ScreenRuntime.Status.ERROR;
            return;
        }

        if (video == null)
        {
            String direct;
            String slave = null;
            // A server file plays from the local cache; for links that need the resolver, direct
            // is then replaced by the resolved URL.
            if (fileLocal != null)
            {
                direct = ClientFiles.mrl(fileLocal);
            }
            else
            {
                direct = MediaUrls.rewrite(u);
            }

            if (resolver)
            {
                if (resolving == null || !resolving.isDone())
                {
                    status = ScreenRuntime.Status.LOADING;
                    return;
                }

                try
                {
                    YtDlp.Resolved r = resolving.join();
                    direct = r.video();
                    slave = r.audio();
                    live = r.live();
                    if (!r.title().isEmpty()) title = r.title();
                }
                catch (Exception ex)
                {
                    // join wraps failures in a CompletionException; the cause carries the readable
                    // message.
                    Throwable root = ex.getCause() != null ? ex.getCause() : ex;
                    message = root.getMessage() == null ? root.toString() : root.getMessage();
                    resolving = null;

                    /* a resolução guardada falhou: a próxima tem que ser nova. */
                    YtDlp.invalidate(u);
                    scheduleRetry(now);
                    return;
                }
            }

            /* abre um pouco à frente da posição atual para compensar o tempo de abertura. */
            long start = program.clock().positionAt(serverNow, program.durationMs(), program.loopsCurrent());
            if (program.clock().playing() && !live)
            {
                long lead = SyncController.openLead(SyncController.slow(direct));
                long dur = program.durationMs();
                // Opens ahead by the lead, but never past 3 s before the end and never behind the
                // position. For example, start 10000, lead 1500, duration 12000 gives min(11500,
                // max(10000, 9000)) = 11500, while start 11000 gives min(12500, 11000) = 11000.
                // With an unknown duration (0 or less), the lead is simply added.
                start = dur > 0 ? Math.min(start + lead, Math.max(start, dur - 3000)) : start + lead;
            }

            video = new VideoSession(direct, slave, start, wantVideo, maxHeight,
                program.loopsCurrent(), wantVideo ? filter : null);
            status = ScreenRuntime.Status.LOADING;
        }

        video.tick(program, serverNow);

        if (video.failed)
        {
            message = video.failure;
            releaseVideo(false);
            resolving = null;

            /* a resolução guardada pode estar vencida: a próxima tem que ser nova. */
            YtDlp.invalidate(u);
            scheduleRetry(now);
            return;
        }

        if (video.restartRequested)
        {
            releaseVideo(true);
            return;
        }

        long len = video.player.lengthMs();
        // The length is reported only when known and seekable. Since report fires once, a video
        // that never becomes seekable is never reported.
        if (len > 0 && video.player.seekable()) report(len, false);

        /* ninguém olhando há algum tempo: desliga a imagem e segue só o som. */
        if (video.video)
        {
            if (anyVisible)
            {
                hiddenSince = 0;
                video.player.requestVideo(true);
            }
            else
            {
                if (hiddenSince == 0) hiddenSince = now;
                // Only the picture is turned off after 5 s hidden; sound keeps playing. Any
                // visible viewer turns it back on and resets the timer.
                if (now - hiddenSince > HIDE_VIDEO_AFTER_MS) video.player.requestVideo(false);
            }
        }

        int st = video.state();
        status = switch (st)
        {
            case LibVlc.STATE_PLAYING -> ScreenRuntime.Status.PLAYING;
            case LibVlc.STATE_PAUSED, LibVlc.STATE_ENDED -> ScreenRuntime.Status.PAUSED;
            default -> ScreenRuntime.Status.LOADING;
        };

        // While the picture is held for the sound, the status reads LOADING even if the player is
        // playing.
        holding = holdPicture();
        if (holding) status = ScreenRuntime.Status.LOADING;

        /* item vindo do aquecido: mostra PLAYING por até 1,5 s enquanto ele não aparece,
           em vez de piscar LOADING na troca. */
        if (seamless)
        {
            // Once seamless turns false it stays false for this item; it ends when the item is
            // shown, the clock stops, or 1.5 s have passed since itemSince.
            boolean shown = st == LibVlc.STATE_PLAYING && !holding && (!video.video || video.hasFrame());
            if (!shown && program.clock().playing() && now - itemSince <= 1500)
            {
                status = ScreenRuntime.Status.PLAYING;
            }
            else
            {
                seamless = false;
            }
        }

        logSwitch(now, st);

        if (st == LibVlc.STATE_PLAYING)
        {
            retries = 0;
            if (playingSince == 0)
            {
                playingSince = now;
                if (DEBUG)
                {
                    BrabeRix.LOG.info("[BrabeRix] tocando em {} ms: {} {}",
                        now - itemSince, title.isEmpty() ? u : title,
                        video.warm ? "(aquecido)" : resolver ? "(yt-dlp)" : "");
                }
            }

            /* o vídeo já tem quadro na tela: o pôster não é mais preciso. */
            if (video.hasFrame() && !holding) freePoster();
            prefetchNext(now);
        }

        warmNext(now, serverNow, warmAllowed);
    }

    /**
     * Medição da troca de item (só para o log de debug): conta até a imagem estar na
     * tela e, se alguém ouve, o som do item novo estar saindo.
     */
    private long switchAt;
    /** Momento em que o VLC passou a tocar depois da troca. */
    private long switchPlayingAt;
    private boolean switchWarm;

    private void logSwitch(long now, int st)
    {
        // switchAt 0 means no switch is being measured.
        if (switchAt == 0 || video == null) return;

        if (st == LibVlc.STATE_PLAYING && switchPlayingAt == 0) switchPlayingAt = now;

        /* o som conta como saindo só depois de o fade passar de 0,3. */
        boolean listening = false;
        boolean sounding = false;

        for (var d : viewers)
        {
            // Counts only viewers that hear this source unmuted and whose sink wants audio; this
            // is the same rule holdPicture uses.
            if (d.audible() && !d.muted() && d.sink.wantsAudio())
            {
                listening = true;
                sounding |= d.sink.soundStartedFor(video) && video.fade() > 0.3f;
            }
        }

        boolean shown = !video.video || !anyVisible || video.hasFrame() && !holding;

        if (st == LibVlc.STATE_PLAYING && shown && (!listening || sounding))
        {
            if (DEBUG)
            {
                BrabeRix.LOG.info("[BrabeRix/troca] {} em {} ms ({}; o VLC tocando em {} ms): {}",
                    listening ? "som saindo" : "imagem na tela", now - switchAt,
                    switchWarm ? "próximo aquecido" : "abrindo do zero",
                    switchPlayingAt - switchAt, title.isEmpty() ? url : title);
            }

            switchAt = 0;
            return;
        }

        // Gives up measuring after 15 s, so a switch that never completes does not log forever.
        if (now - switchAt > 15000) switchAt = 0;
    }

    /**
     * Abre o próximo item pausado no começo enquanto o atual toca, perto do fim dele,
     * para a troca ser imediata.
     */
    private void warmNext(long now, long serverNow, boolean allowed)
    {
        /* um próximo já aberto aguenta um tempo sem permissão antes de ser largado. */
        if (allowed)
        {
            // Records the last permitted moment, so a warm player already open survives
            // WARM_GRACE_MS of denial instead of being dropped on the first denied tick.
            warmAllowedAt = now;
        }
        else if (warm != null && now - warmAllowedAt < WARM_GRACE_MS)
        {
            allowed = true;
        }

        // A negative upNext means there is no next item; the empty string then disables warming.
        String next = program.upNext() >= 0 ? program.urlAt(program.upNext()) : "";

        /* a falha só vale enquanto o mesmo link segue como próximo. */
        if (!next.equals(warmFailedUrl)) warmFailedUrl = "";

        long dur = program.durationMs();
        // An item with unknown length (0 or less) always counts as near its end, so its successor
        // may be warmed right away.
        boolean near = dur <= 0 || dur - program.position(serverNow) <= WARM_WINDOW_MS;

        // Warming needs this item to have played at least PREFETCH_AFTER_MS, a next item distinct
        // from the current one, no failure recorded for it, and a ready engine.
        boolean want = allowed && playingSince != 0 && now - playingSince >= PREFETCH_AFTER_MS
            && near && !next.isEmpty() && !next.equals(url)
            && warmFailedUrl.isEmpty() && VlcEngine.ready();

        Warm w = warm;
        if (w != null)
        {
            // Stale means: warming no longer wanted, the next item changed, a picture is now
            // wanted from an audio-only player, or the player is older than WARM_MAX_AGE_MS.
            boolean stale = !want || !w.url().equals(next)
                || wantVideo && !w.video() || now - w.openedAt() > WARM_MAX_AGE_MS;

            /* erro, ou não chegou a pausado dentro do prazo. */
            int st = w.player().state();
            // STATE_ERROR counts as broken at once. Any other state but STATE_PAUSED counts as broken
            // only after WARM_TIMEOUT_MS since opening.
            boolean broken = st == LibVlc.STATE_ERROR
                || st != LibVlc.STATE_PAUSED && now - w.openedAt() > WARM_TIMEOUT_MS;

            // Marking the URL failed stops it from being reopened every tick; the mark clears once
            // a different link becomes the next item.
            if (broken) warmFailedUrl = w.url();

            if (stale || broken)
            {
                dropWarm();
            }
            else
            {
                w.player().tick();
            }

            // While a warm player exists nothing new is opened. A dropped one can only be replaced
            // on a later tick.
            return;
        }

        if (!want)
        {
            warmResolving = null;
            return;
        }

        /* link recusado pela política ou playlist: não aquece. */
        if (UrlPolicy.checkSyntax(next).status() != UrlPolicy.Status.OK) {
            warmFailedUrl = next; return;
        }
        if (MediaUrls.isPlaylist(next)) { warmFailedUrl = next; return; }

        /* imagem não se aquece. */
        MediaUrls.Kind k = MediaUrls.guess(next);

        if (k == null)
        {
            CompletableFuture<MediaUrls.Kind> pr = MediaProbe.classify(next);
            if (!pr.isDone()) return;
            k = pr.isCompletedExceptionally() ? MediaUrls.Kind.VIDEO : pr.join();
        }

        if (k == MediaUrls.Kind.IMAGE) return;

        String direct = MediaUrls.rewrite(next);
        String slave = null;
        String t = "";

        /* arquivo do server: só aquece depois de estar no cache local. */
        FileRef nextFile = FileRef.parse(next);
        if (nextFile != null)
        {
            Path local = ClientFiles.local(nextFile);

            // Not cached yet: starts the download and tries again on a later tick, once the file
            // is local.
            if (local == null)
            {
                ClientFiles.prefetch(nextFile);
                return;
            }

            direct = ClientFiles.mrl(local);
        }

        if (YtDlp.needsResolver(next))
        {
            // Resolves again if the next link changed or if the audience switched between wanting
            // video and audio only.
            if (warmResolving == null || !warmResolvingUrl.equals(next)
                || warmResolvedForVideo != wantVideo)
            {
                warmResolving = YtDlp.resolve(next, maxHeight, !wantVideo);
                warmResolvingUrl = next;
                warmResolvedForVideo = wantVideo;
            }

            if (!warmResolving.isDone()) return;

            try
            {
                YtDlp.Resolved r = warmResolving.join();
                /* ao vivo não se aquece. */
                if (r.live())
                {
                    warmFailedUrl = next;
                    return;
                }

                direct = r.video();
                slave = r.audio();
                t = r.title();
            }
            catch (Exception ex)
            {
                warmFailedUrl = next;
                warmResolving = null;
                return;
            }
        }

        warm = new Warm(next, direct,
            VlcPlayer.openPaused(direct, slave, wantVideo, maxHeight, wantVideo ? filter : null),
            wantVideo, t == null ? "": t, now);

        if (DEBUG)
        {
            BrabeRix.LOG.info("[BrabeRix/troca] abrindo o próximo pausado no começo: {}", next);
        }
    }

    /** Entrega o aquecido se ele ainda serve para {@code u}; senão, joga fora. */
    @Nullable
    private Warm takeWarm(String u)
    {
        Warm w = warm;
        warm = null;
        warmResolving = null;
        if (w == null) return null;

        /* item em loop não serve: a URL é a mesma mas a linha do tempo reinicia. */
        boolean ok = w.url().equals(u) && !program.loopsCurrent()
            && (w.video() || !wantVideo)
            && !w.player().released()
            && w.player().state() == LibVlc.STATE_PAUSED;

        if (ok) return w;

        w.player().release(null);
        return null;
    }

    private void dropWarm()
    {
        if (warm != null)
        {
            warm.player().release(null);
            warm = null;
        }

        warmResolving = null;
    }

    /* ================= espera do som ================= */

    @Nullable private VideoSession avFor;
    private boolean avStarted;
    private boolean holding;

    /**
     * Segura a imagem de um vídeo novo até o som começar a sair para quem ouve, ou
     * até um tempo máximo depois do primeiro quadro.
     */
    private boolean holdPicture()
    {
        VideoSession v = video;

        if (v == null || !v.video) return false;

        // The hold decision is tracked per VideoSession instance; a new session starts undecided.
        if (avFor != v)
        {
            avFor = v;
            avStarted = false;
        }

        if (avStarted) return false;

        // Held for as long as the player's startup is not done.
        if (!v.startupDone()) return true;

        long first = v.player.firstFrameAt();
        // Without a first frame there is nothing to hold.
        if (first == 0) return false;

        boolean listening = false;

        for (var d : viewers)
        {
            if (d.audible() && !d.muted() && d.sink.wantsAudio())
            {
                listening = true;
                if (d.sink.soundStartedFor(v))
                {
                    avStarted = true;
                    logStart(first, "som saindo");
                    return false;
                }
            }
        }

        /* com áudio separado a espera é mais longa. */
        long maxWait = v.player.hasAudioSlave() ? 4000 : 1500;
        if (listening && System.currentTimeMillis() - first <= maxWait) return true;

        // Decided once per session; after release, the picture is never held again for this
        // VideoSession.
        avStarted = true;
        logStart(first, listening ? "cansou de esperar o som" : "ninguém ouvindo");
        return false;
    }

    private void logStart(long firstFrame, String why)
    {
        if (DEBUG)
        {
            BrabeRix.LOG.info("[BrabeRix/av] imagem liberada {} ms depois do 1º quadro ({}): {}",
                System.currentTimeMillis() - firstFrame, why, title.isEmpty() ? url: title);
        }
    }

    /**
     * Pré-carrega o próximo item depois de {@link #PREFETCH_AFTER_MS} tocando: arquivo
     * do server vai para o cache, link externo é resolvido pelo yt-dlp e imagem é baixada
     * pelo {@link ImageCache}.
     */
    private void prefetchNext(long now)
    {
        if (playingSince == 0 || now - playingSince < PREFETCH_AFTER_MS) return;

        String next = program.urlAt(program.upNext());

        // Runs once per item serial, even if it returns early.
        if (prefetchedSerial != serial)
        {
            prefetchedSerial = serial;

            if (next.isEmpty() || next.equals(url)) return;
            if (UrlPolicy.checkSyntax(next).status() != UrlPolicy.Status.OK) return;

            FileRef nextFile = FileRef.parse(next);
            if (nextFile != null)
            {
                ClientFiles.prefetch(nextFile);
                return;
            }

            if (YtDlp.needsResolver(next))
            {
                // The result is not kept here; this only starts the resolution ahead of time.
                if (!MediaUrls.isPlaylist(next)) YtDlp.resolve(next, maxHeight, !wantVideo);
            }
            else if (!next.equals(prefetchUrl))
            {
                /* link novo: solta a imagem anterior e inicia a classificação. */
                releasePrefetchImage();
                prefetchUrl = next;
                prefetchProbe = MediaProbe.classify(next);
            }
        }

        /* classificado como imagem: começa o download. */
        if (prefetchProbe != null && prefetchProbe.isDone() && prefetchImage == null && next.equals(prefetchUrl))
        {
            if (!prefetchProbe.isCompletedExceptionally()
                && prefetchProbe.join() == MediaUrls.Kind.IMAGE)
            {
                prefetchImage = ImageCache.acquire(prefetchUrl);
            }

            prefetchProbe = null;
        }
    }

    private void releasePrefetchImage()
    {
        if (prefetchImage != null)
        {
            ImageCache.release(prefetchImage);
            prefetchImage = null;
        }

        prefetchProbe = null;
        prefetchUrl = "";
    }

    private void report(long durationMs, boolean isImage)
    {
        if (reported) return;
        reported = true;
        reporter.report(serial, durationMs, isImage);
    }

    private void scheduleRetry(long now)
    {
        /* espera crescente entre tentativas. */
        retries++;
        // Retry delay grows per consecutive failure: 5 s, 15 s, 45 s, then 120 s for every failure
        // from the fourth on. retries is reset on a new item and whenever the player reaches state
        // 3.
        retryAt = now + switch (Math.min(retries, 4))
        {
            case 1 -> 5_000;
            case 2 -> 15_000;
            case 3 -> 45_000;
            default -> 120_000;
        };
        status = ScreenRuntime.Status.ERROR;
    }

    /* =============================== desenho =============================== */

    /** Conteúdo a desenhar agora: o quadro do vídeo, senão a imagem e, na falta, o pôster. */
    @Nullable
    ScreenRuntime.Content content()
    {
        if (video != null)
        {
            // Uploads the latest frame even while the picture is held, so it is ready when the
            // hold ends.
            video.upload();
            if (!holding && video.hasFrame() && video.textureId != null && video.texture != null)
            {
                return new ScreenRuntime.Content(video.textureId, video.texture.width(), video.texture.height());
            }
        }

        if (image != null && image.status() == ImageCache.Status.READY)
        {
            ResourceLocation id = image.texture();
            if (id != null) return new ScreenRuntime.Content(id, image.width(), image.height());
        }

        if (posterId != null) return new ScreenRuntime.Content(posterId, posterW, posterH);

        return null;
    }

    /* ============================ ciclo de vida ============================ */

    /** Solta o vídeo; com {@code keepPoster}, guarda o último quadro como pôster. */
    private void releaseVideo(boolean keepPoster)
    {
        if (video == null) return;
        VideoSession v = video;
        video = null;
        hiddenSince = 0;

        // The frame texture is kept as the poster; from here on it is freed only through
        // freePoster.
        if (keepPoster && v.hasFrame() && v.textureId != null && v.texture != null)
        {
            freePoster();
            posterId = v.textureId;
            posterW = v.texture.width();
            posterH = v.texture.height();
            v.release(true);
        }
        else
        {
            v.release(false);
        }
    }

    private void freePoster()
    {
        if (posterId != null)
        {
            VideoSession.freeTexture(posterId);
            posterId = null;
        }
    }

    private void dropAll(boolean keepPoster)
    {
        releaseVideo(keepPoster);

        if (image != null)
        {
            ImageCache.release(image);
            image = null;
        }

        // Keeping the poster lets the previous item's last frame stay on screen until the adopted
        // player shows a frame.
        if (!keepPoster) freePoster();
        releaseAt = 0;

        /* a imagem pré-carregada fica se ela é o item atual. */
        if (prefetchImage != null && !prefetchUrl.equals(program.currentUrl()))
        {
            releasePrefetchImage();
        }
    }

    void dispose()
    {
        dropAll(false);
        dropWarm();
        releasePrefetchImage();
        kind = null;
        probe = null;
        resolving = null;
        url = "";
        // MIN_VALUE marks "no item", so the next tick treats whatever is current as a new item.
        serial = Integer.MIN_VALUE;
    }
}
