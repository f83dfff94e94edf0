/*
 * Delivers a playlist in numbered parts together with its playback settings, then sends the
 * finished list to a target. Each part passes the UPLOAD rate check and goes to
 * PlaylistUploads.accept. accept returns the whole list only once it has one. The target then
 * picks a pendrive in either hand, the portable player, or the block at pos; on the block, a
 * non-empty channel turns the write into a channel edit.
 */
package dev.braberix.net;

import dev.braberix.portable.PortableManager;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;
import dev.braberix.screen.RepeatMode;
import dev.braberix.security.Permissions;
import dev.braberix.server.ChannelActions;
import dev.braberix.server.MediaRules;
import dev.braberix.server.PendriveActions;
import dev.braberix.server.PlaylistUploads;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.network.NetworkEvent;

/**
 * Upload em pedaços de uma playlist para a tela (ou um canal), o mp3 portátil
 * ou um pendrive em alguma das mãos.
 */
public record C2SPlaylistUpload(BlockPos pos, String channel,
        long uploadId, int part, int parts,
        boolean shuffle, RepeatMode repeat, int slideSeconds, int playIndex,
        boolean quiet, int target /* TARGET_SCREEN... */, List<MediaItem> items) {

    /** Destino: a tela, o mp3 ou um pendrive em alguma das mãos. */
    public static final int TARGET_SCREEN = 0;
    public static final int TARGET_MP3 = 1;
    /**
     * Targets 2 and 3 pick the main-hand and off-hand pendrive. handle sends any value other than
     * 1, 2 or 3 down the block path.
     */
    public static final int TARGET_PENDRIVE_MAIN = 2;
    public static final int TARGET_PENDRIVE_OFF = 3;

    public static final int MAX_PARTS = 64;

    /** O destino é o mp3 portátil. */
    public boolean mp3() {
        return target == TARGET_MP3;
    }

    public static void encode(C2SPlaylistUpload m, FriendlyByteBuf b) {
        b.m_130064_(m.pos);
        b.m_130072_(m.channel, 24);
        b.writeLong(m.uploadId);
        b.m_130130_(m.part);
        b.m_130130_(m.parts);
        b.writeBoolean(m.shuffle);
        b.writeByte(m.repeat.ordinal());
        b.m_130130_(m.slideSeconds);
        // playIndex goes out plus one so -1 is sent as 0 and 4 as 5; decode subtracts one on the
        // matching read.
        b.m_130130_(m.playIndex + 1);
        b.writeBoolean(m.quiet);
        b.writeByte(m.target);
        b.m_130130_(m.items.size());
        for (MediaItem it : m.items) it.write(b);
    }

    public static C2SPlaylistUpload decode(FriendlyByteBuf b) {
        BlockPos pos = b.m_130135_();
        String channel = b.m_130136_(24);
        long id = b.readLong();
        int part = b.m_130242_();
        int parts = b.m_130242_();
        boolean shuffle = b.readBoolean();
        RepeatMode repeat = RepeatMode.byIndex(b.readByte());
        int slide = b.m_130242_();
        int play = b.m_130242_() - 1;
        boolean quiet = b.readBoolean();
        int target = b.readByte();
        // The claimed count is capped before allocating and reading, so a count of 1000 reads only
        // MediaProgram.MAX_ITEMS items.
        int n = Math.min(MediaProgram.MAX_ITEMS, b.m_130242_());
        List<MediaItem> items = new ArrayList<>(n);
        for (int i = 0; i < n; i++) items.add(MediaItem.read(b));
        return new C2SPlaylistUpload(pos, channel, id, part, parts, shuffle, repeat,
                slide, play, quiet, target, items);
    }

    public static void handle(C2SPlaylistUpload m, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        if (p == null || !ServerGuard.rateOk(p, ServerGuard.Rate.UPLOAD)) return;
        // Shuffle, repeat, slide seconds, play index, quiet and target all come from the part that
        // completes the upload, because only that call gets past the null check.
        List<MediaItem> all = PlaylistUploads
                .accept(p, m.uploadId, m.part, m.parts, m.items);
        if (all == null) return; // lista ainda incompleta ou recusada
        // The mp3 and block paths use this Edit; the pendrive path takes only the item list and
        // ignores the playback settings.
        MediaProgram.Edit edit = new MediaProgram.Edit(all, m.shuffle, m.repeat, m.slideSeconds, m.playIndex);
        // The pendrive and mp3 targets return before ServerGuard.run, so pos and the block
        // permission checks play no part for them.
        if (m.target == TARGET_PENDRIVE_MAIN || m.target == TARGET_PENDRIVE_OFF) {
            PendriveActions.write(p, m.target == TARGET_PENDRIVE_MAIN
                    ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, all);
            return;
        }
        if (m.mp3()) {
            PortableManager.get(p.f_8924_).upload(p, edit, m.quiet);
            return;
        }
        // Writing to a block costs an EDIT rate check on top of the UPLOAD check above.
        ServerGuard.run(p, m.pos, Permissions.Need.VIEW, ServerGuard.Rate.EDIT, be -> {
            // A non-empty channel hands the Edit to ChannelActions.edit and stops, so the EDIT
            // permission and MediaRules steps below apply only to writing the block itself.
            if (!m.channel.isEmpty()) { // edição de canal
                ChannelActions.edit(p, m.channel, edit, m.quiet);
                return;
            }
            // gravar na própria tela exige permissão de edição
            if (!ServerGuard.allowed(p, be, Permissions.Need.EDIT)) return;
            MediaRules.Validated v = MediaRules.validate(edit.items(), p);
            if (!v.ok()) {
                // errorIndex is zero-based and the message shows it one-based, so a failing third
                // item is reported as 3.
                S2CFeedback.send(p, false, "braberix.msg.item_bad", String.valueOf(v.errorIndex() + 1));
                return;
            }
            // The block gets the items returned by validate, not the raw list, while shuffle,
            // repeat, slide and play index come from edit.
            be.applyProgram(v.items(), edit);
            // quiet suppresses only this success message; validation failures are reported either
            // way.
            if (!m.quiet) S2CFeedback.send(p, true, "braberix.msg.saved");
        });
    }
}
