package dev.braberix.client.media;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Scores search results against a requested "artist - title": the core title words must be covered,
 * words that mark another version of the song cost, an artist match and a "- Topic" channel add, and
 * the duration (when both sides know it) nudges the score up or down.
 */
final class TrackMatcher {

    /** Parsed search URL: the query and the duration the catalogue promised, with words tokenized. */
    record Query(String searchText, Set<String> core, Set<String> all, Set<String> extra,
                 Set<String> artist, Set<String> known, long seconds) {}

    /** Words in a result title that mark a different recording of the same song. */
    private static final Set<String> OTHER_VERSION = Set.of(
            "live", "vivo", "cover", "covers", "karaoke", "instrumental", "remix",
            "acoustic", "acustico", "acustica", "slowed", "sped", "reverb", "nightcore",
            "8d", "reaction", "react", "tutorial", "lesson", "aula", "hour", "hours", "hora",
            "horas", "loop", "mashup", "boosted", "parody", "parodia", "concert", "concerto",
            "show", "teaser", "trailer", "preview", "snippet", "remake", "piano", "violin");

    /** Label noise that is not a new version: feats, remasters, editions, filler words, and the
     *  generic "official audio" tags. */
    private static final Set<String> NOISE = Set.of(
            "feat", "ft", "featuring", "with", "com", "part", "pt", "remaster", "remastered",
            "remasterizado", "remasterizada", "version", "versao", "edit", "radio", "mono",
            "stereo", "deluxe", "edition", "edicao", "original", "mix", "single", "album",
            "explicit", "clean", "bonus", "track", "from", "the", "de", "do",
            "da", "of", "soundtrack", "trilha", "sonora", "and", "y",
            "official", "oficial", "audio");

    /** Artist words that never identify the performer on their own. */
    private static final Set<String> ARTIST_STOP = Set.of(
            "the", "de", "da", "do", "dos", "das", "los", "las", "el", "la",
            "and", "y", "mc", "dj");

    private TrackMatcher() {}

    /**
     * The query string is split on "&" before decoding, so an encoded "&" inside the search text
     * stays part of q. Any failure (no query string, a bad cbd number) leaves the values read so
     * far, with q defaulting to "" and sec to 0.
     */
    static Query parse(String searchUrl) {
        String q = ""; long sec = 0;
        try {
            for (String p : URI.create(searchUrl).getRawQuery().split("&")) {
                if (p.startsWith("q=")) q = URLDecoder.decode(p.substring(2), StandardCharsets.UTF_8);
                else if (p.startsWith("cbd=")) sec = Long.parseLong(p.substring(4));
            }
        } catch (Exception ignored) {}

        // "Artist - Title". The artist is whatever sits before the first " - "; the title is the rest.
        int dash = q.indexOf(" - ");
        String artist = dash >= 0 ? q.substring(0, dash) : "";
        // The "+ 3" skips the " - " separator itself.
        String title = dash >= 0 ? q.substring(dash + 3) : q;
        // The MAIN artist, without the feat./"x"/comma-joined guests.
        String main = artist.split("(?i),|\\s(?:x|feat\\.?|ft\\.?|featuring|with)\\s")[0].strip();

        // The core of the title drops whatever goes in parentheses/brackets ("(Official Video)", "(lyrics)")
        // and what comes after " - " (usually an edition: "Live", "Remastered", "Spotify Singles").
        String core = title.replaceAll("[\\(\\[][^\\)\\]]*[\\)\\]]", " ");
        int cut = core.indexOf(" - ");
        // "cut > 0" rather than ">= 0", so a title that opens with " - " is not cut down to
        // nothing.
        if (cut > 0) core = core.substring(0, cut);
        core = core.replaceAll("\\s+", " ").strip();
        // A title made only of bracketed parts would leave no core, so the whole title is used
        // instead.
        if (core.isEmpty()) core = title.strip();

        // Words in extra are in the title but outside the core, and are not noise or pure numbers;
        // "Song (Acoustic Live) 2004" gives core {song} and extra {acoustic, live}.
        Set<String> coreWords = words(core);
        Set<String> all = words(title);
        Set<String> extra = new HashSet<>(all);
        extra.removeAll(coreWords);
        extra.removeAll(NOISE);
        extra.removeIf(TrackMatcher::digits);

        // Artist words that identify the performer (without stop words), lowercase and without accents,
        // so they can be matched against the channel/title of a result.
        Set<String> artistWords = words(main);
        artistWords.removeAll(ARTIST_STOP);

        // ALL the words of the requested track, from the title AND the full artist field.
        Set<String> known = new HashSet<>(all);
        known.addAll(words(artist));
        String searchText = (main.isEmpty() ? "" : main + " ") + core;
        // A negative cbd is clamped to 0, which everywhere below means "duration unknown".
        return new Query(searchText.strip(), coreWords, all, extra, artistWords, known, Math.max(0, sec));
    }

    /**
     * Fraction of the title core (0..1) covered by a title, plus a small bonus for the requested extra
     * words, minus a penalty for words that mark another version not asked for.
     */
    static double titleScore(Query q, String title) {
        // The score ranges from -1.0 to 1.2. With a core of {a, b} and a result holding only "a"
        // plus one unrequested "live", the score is 0.5 - 0.5 = 0.
        Set<String> got = words(title);
        double s = coverage(q.core(), got);
        // Extra words in the result do not reduce the score; only a sign of another version costs.
        if (!q.extra().isEmpty()) s += 0.2 * coverage(q.extra(), got); // honors the parts the user added
        int other = 0;
        // A version word the request itself contains, such as asking for a "live" track, costs
        // nothing.
        for (String w : got) if (OTHER_VERSION.contains(w) && !q.all().contains(w)) other++;
        return s - 0.5 * Math.min(2, other);
    }

    /**
     * Stricter title score: like {@link #titleScore}, but every word of the result that is not part of
     * the requested artist/title, not noise and not a number costs a little (up to three words).
     */
    static double songScore(Query q, String title) {
        int strange = 0;
        for (String w : words(title)) {
            if (q.known().contains(w)) continue;
            if (NOISE.contains(w) || digits(w)) continue;
            strange++;
        }
        // The cap keeps the extra penalty at most 0.24.
        return titleScore(q, title) - 0.08 * Math.min(3, strange);
    }

    /**
     * Full score: the title score, adjusted by closeness of duration when both sides know it, plus
     * bonuses for an artist match and a "- Topic" channel.
     */
    static double score(Query q, String title, long seconds, String channel) {
        double s = titleScore(q, title);
        // Either side at 0 means unknown, and then duration neither adds nor subtracts. For 240 s
        // the tiers are ±6 s (+0.6), ±30 s (+0.2), 31–60 s (no change) and beyond 60 s (-0.6).
        if (q.seconds() > 0 && seconds > 0) {
            long diff = Math.abs(seconds - q.seconds());
            if (diff <= tolerance(q.seconds())) s += 0.6;
            else if (diff <= Math.max(10, q.seconds() / 8)) s += 0.2;
            else if (diff > farOff(q.seconds())) s -= 0.6;
        }
        // The artist appearing in the channel or title is strong evidence that the right song was found.
        if (artistMatch(q, title, channel)) s += 0.25;
        // Auto-generated track channel ("Artist - Topic").
        if (channel.toLowerCase(Locale.ROOT).endsWith(" - topic")) s += 0.10;
        return s;
    }

    /**
     * Identity floor: a result is accepted when its title is similar enough to the requested one, or when
     * its duration matches and the artist appears in the channel or title.
     */
    static boolean acceptable(Query q, String title, long seconds, String channel) {
        Set<String> got = words(title);
        double cov = coverage(q.core(), got);
        // A result whose title covers the whole core keeps "similar" even when its duration is far
        // off; only partial coverage gets vetoed.
        boolean similar = cov >= 0.5 && titleScore(q, title) >= 0.3;
        // A partially matching title with a duration far off is treated as another song.
        if (similar && cov < 1.0 && q.seconds() > 0 && seconds > 0
                && Math.abs(seconds - q.seconds()) > farOff(q.seconds())) similar = false;
        // Duration alone -- with the artist on the channel or title -- can also approve.
        return similar || (durationOk(seconds, q.seconds()) && artistMatch(q, title, channel));
    }

    /**
     * For 240 s this gives max(3, 6) = 6 s of tolerance, and farOff gives max(30, 60) = 60 s.
     */
    private static long tolerance(long requested) { return Math.max(3, requested / 40); }
    private static long farOff(long requested) { return Math.max(30, requested / 4); }

    private static boolean artistMatch(Query q, String title, String channel) {
        // The emptiness check is needed because containsAll of an empty set is true, which would
        // let every result match the artist.
        return !q.artist().isEmpty() && words(channel + " " + title).containsAll(q.artist());
    }

    /** Duration match within the tolerance (at least 3 s, or 1/40 of the requested length). */
    static boolean durationOk(long seconds, long requested) {
        return requested > 0 && seconds > 0 && Math.abs(seconds - requested) <= tolerance(requested);
    }

    private static double coverage(Set<String> want, Set<String> got) {
        // An empty core scores 0, not 1, so a query without core words can never pass the 0.5
        // coverage floor.
        if (want.isEmpty()) return 0;
        int hit = 0;
        for (String w : want) if (got.contains(w)) hit++;
        return (double) hit / want.size();
    }

    private static boolean digits(String w) {
        // Tokens come from words(), which never yields an empty string, so this is true only for
        // real all-digit tokens.
        return w.chars().allMatch(Character::isDigit);
    }

    /** Lowercase split into words (no accent/punctuation), dropping fragments of one character. */
    static Set<String> words(String s) {
        // NFD splits accented letters into base letter plus mark, and the mark is then removed, so
        // "Ação" becomes "acao". Null is treated as empty.
        String n = Normalizer.normalize(s == null ? "" : s.toLowerCase(Locale.ROOT),
                Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        Set<String> out = new HashSet<>();
        // Fragments of one character ("a", "x", "2") are dropped, so they never count toward
        // coverage or artist matches.
        for (String w : n.split("[^\\p{L}\\p{N}]+")) if (w.length() > 1) out.add(w);
        return out;
    }
}
