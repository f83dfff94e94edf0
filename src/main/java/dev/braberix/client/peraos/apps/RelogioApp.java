/*
 * Draws a three-tab clock app and handles its touches, where each call to quadro paints the tab
 * bar, then the active page, then the alarm-editing sheet on top while one is present. Drawing
 * calls also register touch zones, so every input handler is rebuilt on every frame from the
 * current state. Stopwatch state is static, so all instances share it and it keeps counting while
 * the app is closed. The alarm list lives in Preferencias, and every toggle, edit or delete calls
 * Preferencias.salvar. The sheet is driven by editando, folhaAberta and folhaMola together, and
 * rolou sends wheel input to the sheet's two number wheels.
 */
package dev.braberix.client.peraos.apps;

import dev.braberix.client.peraos.Alarmes;
import dev.braberix.client.peraos.AppComum;
import dev.braberix.client.peraos.Glifo;
import dev.braberix.client.peraos.Mola;
import dev.braberix.client.peraos.Preferencias;
import dev.braberix.client.peraos.Relogio;
import dev.braberix.client.peraos.Rolagem;
import dev.braberix.client.peraos.Tela;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * O app de relógio do PERAOS, em três abas:
 *
 * <ul>
 *   <li><b>Mundo:</b> a hora do jogo ( {@link Tela#relogio} ), data + fase, o
 *       arco dia-noite, a semana com o dia de hoje marcado e um quadro com lua,
 *       clima e hora do computador.</li>
 *   <li><b>Cronômetro:</b> voltas, zerar, parar.</li>
 *   <li><b>Alarmes:</b> os atalhos de anoitecer/amanhecer e os alarmes do
 *       jogador ( {@link Preferencias} ), editáveis numa folha com duas rodas.</li>
 * </ul>
 */
public final class RelogioApp extends AppComum {

    // Paleta fixa.
    private static final int FUNDO = 0xFF000000;
    private static final int GRUPO = 0xFF1C1C20;
    private static final int GRUPO2 = 0xFF2C2C30;
    private static final int LINHA = 0xFF2C2C32;
    private static final int LARANJA = 0xFFFF9F0A;
    private static final int VERDE = 0xFF34C759;
    private static final int VERMELHO = 0xFFFF453A;
    private static final int SOL = 0xFFFFD25A;
    private static final int APAGADO = 0xFF8E8E93;

    // HH:mm do computador do jogador.
    private static final DateTimeFormatter HORA_PC = DateTimeFormatter.ofPattern("HH:mm");

    // Altura de cada número nas duas rodas.
    private static final int RODA = 14;

    // ---- estado

    private int aba; // 0 mundo, 1 cronômetro, 2 alarmes
    /**
     * Holds the tab position as a float, so the highlight slides between tabs and its value can
     * sit between two indices.
     */
    private final Mola abaMola = new Mola(0.32f, 0.86f, 0);

    /**
     * Static, like the three fields below, so the stopwatch outlives this instance and any
     * reopening of the app.
     */
    private static boolean rodando;
    private static long desde; // quando o cronômetro correndo começou
    private static long guardado; // ms ACUMULADOS do cronômetro (os de antes, parado entre eles)
    /**
     * Cumulative stopwatch readings taken at each lap, with the newest at index 0.
     */
    private static final List<Long> VOLTAS = new ArrayList<>();

    private final Rolagem rolVoltas = new Rolagem();
    private final Rolagem rolAlarmes = new Rolagem();

    private final Mola folhaMola = new Mola(0.36f, 1f, 0);
    /**
     * Goes false at once when the sheet is dismissed, while editando stays set until the closing
     * animation ends, so the sheet keeps drawing as it slides away.
     */
    private boolean folhaAberta;
    // Índice do alarme na folha aberta (-2: alarme novo, -1: fechada).
    private int editando = -1;
    /**
     * Both wheels snap to multiples of RODA, so each scroll position maps to one number.
     */
    private final Rolagem rodaHora = new Rolagem().encaixe(RODA);
    private final Rolagem rodaMinuto = new Rolagem().encaixe(RODA);
    // Caixas das rodas no último quadro; nulas até a folha abrir.
    private int[] rodaHoraR;
    private int[] rodaMinutoR;

    @Override
    public String id() {
        return "relogio";
    }

    @Override
    public int fundo() {
        return FUNDO;
    }

    @Override
    public void abriu() {
        Preferencias.carregar();
    }

    @Override
    public void fechou() {
        // Drops the sheet state when the app closes, so reopening never shows a half-open sheet.
        folhaAberta = false;
        folhaMola.ir(0);
        editando = -1;
    }

    /** Abre o app direto na aba de alarmes. */
    public void abrirAlarmes() {
        aba = 2;
        // Moves the spring along with the index so the tab highlight follows the new tab.
        abaMola.ir(2);
    }

    @Override
    public boolean voltar() {
        // Back closes the sheet and consumes the press; returning false leaves the press to the
        // caller.
        if (folhaAberta) {
            fecharFolha();
            return true;
        }
        return false;
    }

    // ---- cronômetro

    private static long cronometro() {
        // Elapsed time is the stored total plus the span of the current run, so 5000 stored and a
        // run begun 2000 earlier gives 7000.
        return guardado + (rodando ? Util.m_137550_() - desde : 0L);
    }

    // ---- quadro

    @Override
    protected void quadro(float pt) {
        t.ret(0, 0, W, telaH, FUNDO);

        // Com a folha aberta, a página de baixo é desenhada sem responder a toques.
        boolean comFolha = editando != -1;
        boolean antes = vivo;
        if (comFolha) vivo = false;
        abas(Y0 + 4);
        switch (aba) {
            case 0 -> mundo();
            case 1 -> cronometroPagina();
            default -> alarmes();
        }
        // The flag is restored before the sheet is drawn so the sheet's own zones respond, and
        // drawing it last puts it on top.
        vivo = antes;
        if (comFolha) folhaAlarme();
    }

    private void abas(int y) {
        String[] nomes = {
                txt("braberix.peraos.rl.mundo"),
                txt("braberix.peraos.rl.cronometro"),
                txt("braberix.peraos.rl.alarmes")};
        // The bar is split into three equal cells, so with w = 220 each cell is 73 pixels wide.
        int w = tablet() ? 220 : W - 12;
        int x0 = (W - w) / 2, cw = w / nomes.length;
        t.arred(x0, y, w, 14, 6, GRUPO);
        // Retargeting on every frame means any change to aba, including from the zones below,
        // animates the highlight.
        float fx = abaMola.alvo(aba).get();
        t.arred(x0 + Math.round(fx * cw) + 1, y + 1, cw - 2, 12, 5, 0xFF404048);
        for (int i = 0; i < nomes.length; i++) {
            int x = x0 + i * cw;
            // A label lights up once the sliding highlight is within half a cell of it, so at fx =
            // 1.4 the second tab is lit.
            boolean on = Math.abs(fx - i) < 0.5f;
            t.texto(t.cabe(nomes[i], cw - 4, 0.6666667f),
                    x + (cw - Math.min(cw - 4, t.largura(nomes[i], 0.6666667f))) / 2f,
                    y + 5, on ? 0xFFFFFFFF : 0xFFAAAAAA, 0.6666667f);
            final int fi = i;
            // The touch area reaches 2 pixels above and below the 14-pixel bar.
            zona(x, y - 2, cw, 18, () -> aba = fi);
        }
    }

    // ---- página 1: o mundo

    private void mundo() {
        String hora = Relogio.hora();
        boolean tab = tablet();
        int esc = 3, hw = Tela.larguraRelogio(hora, esc), hy = Y0 + (tab ? 28 : 32);
        int hx = tab ? 14 : (W - hw) / 2;
        t.relogio(hora, hx, hy, esc, 0xFFFFFFFF);
        String data = Relogio.dataCurta() + " · " + Relogio.fase();
        long ateAnoitecer = Relogio.faltam(Alarmes.NOITE), ateAmanhecer = Relogio.faltam(Alarmes.DIA);
        // Whichever event comes first picks the text, its colour and the arc mode, and dawn coming
        // first means it is night.
        boolean amanheceAntes = ateAmanhecer < ateAnoitecer;
        String prox = txt(amanheceAntes ? "braberix.peraos.rl.amanhece" : "braberix.peraos.rl.anoitece",
                Relogio.emMinutos(amanheceAntes ? ateAmanhecer : ateAnoitecer));
        if (tab) {
            t.texto(data, hx, hy + 52, 0xFFFFFFFF, 1f);
            t.texto(prox, hx, hy + 64, amanheceAntes ? 0xFF8EA2FF : LARANJA, 0.6666667f);
            semana(14 + hw / 2, hy + 78);
            arco(14 + hw / 2, Y0 + 168, 56, amanheceAntes);
            info(W - 156, Y0 + 30, 150);
        } else {
            t.texto(t.cabe(data, W - 8, 1f), (W - Math.min(W - 8, t.largura(data, 1f))) / 2f,
                    hy + 56, 0xFFFFFFFF, 1f);
            t.texto(prox, (W - t.largura(prox, 0.6666667f)) / 2f,
                    hy + 68, amanheceAntes ? 0xFF8EA2FF : LARANJA, 0.6666667f);
            semana(W / 2, hy + 80);
            arco(W / 2, Y0 + 166, 48, amanheceAntes);
            info(6, Y0 + 184, W - 12);
        }
    }

    private void semana(int cx, int y) {
        long hoje = Relogio.dia();
        int sem = Relogio.semana(hoje);
        // Seven columns of 18 pixels centred on cx, so x0 = cx - 63.
        int pass = 18, x0 = cx - pass * 7 / 2;
        for (int i = 0; i < 7; i++) {
            // Column i shows the day number that falls on weekday i of today's week, so with today
            // 10 and weekday 2 the columns read 8 to 14.
            long n = hoje - sem + i;
            int x = x0 + i * pass;
            String letra = txt("braberix.peraos.semana_letra." + i);
            t.texto(letra, x + (pass - t.largura(letra, 0.6666667f)) / 2f,
                    y, i >= 5 ? APAGADO : 0xFFAAAAAA, 0.6666667f);
            // Número do dia embaixo da letra; dias antes do primeiro não aparecem.
            if (n >= 1) {
                String nn = String.valueOf(n);
                boolean ehHoje = n == hoje;
                // Numbers longer than three digits shrink to half scale and drop 1 pixel so they
                // fit the 18-pixel column.
                float es = nn.length() > 3 ? 0.5f : 0.6666667f;
                if (ehHoje) t.arred(x + 2, y + 8, pass - 4, 13, 6, LARANJA);
                t.texto(nn, x + (pass - t.largura(nn, es)) / 2f,
                        y + 12 + (es < 0.6666667f ? 1 : 0), ehHoje ? 0xFFFFFFFF
                                : n < hoje ? APAGADO : 0xFFFFFFFF, es);
            }
        }
    }

    // O arco dia-noite, desenhado ponto a ponto; o glifo (sol ou lua) anda sobre
    // ele conforme a hora do jogo.
    private void arco(int cx, int cy, int r, boolean noite) {
        // Draws 61 one-pixel dots from 180 to 0 degrees, with the height squashed to 0.55 of the
        // radius.
        for (int gi = 0; gi <= 180; gi += 3) {
            double a = Math.toRadians(180 - gi);
            t.ret(cx + (int) Math.round(r * Math.cos(a)),
                    cy - (int) Math.round(r * 0.55 * Math.sin(a)), 1, 1, 0x4DFFFFFF);
        }
        t.ret(cx - r - 6, cy + 1, 2 * r + 12, 1, 0x66FFFFFF);
        long rel = Relogio.relogio();
        // By day, rel 6000 maps to the left end, 12000 to the top and 18000 to the right end; at
        // night, floorMod wraps midnight so 18000 gives 0, 0 gives 0.5 and 6000 gives 1.
        float p = noite ? (Math.floorMod(rel - 18_000L, 24_000L)) / 12_000f
                : (rel - 6_000L) / 12_000f;
        // Clamping keeps the glyph on the arc when the time falls outside the half of the day
        // being shown.
        p = Math.max(0f, Math.min(1f, p));
        double gi = Math.toRadians(180f - p * 180f);
        int gx = cx + (int) Math.round(r * Math.cos(gi)) - 4;
        int gy = cy - (int) Math.round(r * 0.55 * Math.sin(gi)) - 4;
        (noite ? Glifo.LUA : Glifo.SOL).desenhar(t, gx, gy, noite ? 0xFFDDE3FF : SOL);
        // The end labels swap with the mode, so the arc always runs from the start of the current
        // half of the day to its end.
        String inicio = noite ? "18:00" : "06:00", fim = noite ? "06:00" : "18:00";
        t.texto(inicio, cx - r - 10, cy + 5, 0xFFAAAAAA, 0.6666667f);
        t.texto(fim, cx + r + 10 - t.largura(fim, 0.6666667f), cy + 5, 0xFFAAAAAA, 0.6666667f);
    }

    private void info(int x, int y, int w) {
        // A 62-pixel card holding three rows spaced 20 pixels apart.
        t.arred(x, y, w, 62, 6, GRUPO);
        String[][] linhas = {
                {txt("braberix.peraos.rl.lua"), Relogio.lua()},
                {txt("braberix.peraos.rl.tempo"),
                        Relogio.tempo() + " · " + Relogio.temperatura() + "°"},
                {txt("braberix.peraos.rl.hora_pc"), LocalTime.now().format(HORA_PC)}};
        // Glifo do céu: chuva se estiver chovendo no mundo, senão lua ou sol.
        ClientLevel nv = Minecraft.m_91087_().f_91073_;
        // The null check covers having no level loaded, and in that case the glyph falls back to
        // the moon or the sun.
        Glifo ceu = nv != null && nv.m_46471_() ? Glifo.CHUVA
                : Relogio.noite() ? Glifo.LUA : Glifo.SOL;
        Glifo[] glifos = {Glifo.LUA, ceu, Glifo.RELOGIO};
        for (int i = 0; i < 3; i++) {
            int yy = y + 3 + i * 20;
            glifos[i].desenhar(t, x + 6, yy + 4, 0xFFAAAAAA);
            t.texto(linhas[i][0], x + 20, yy + 6, 0xFFFFFFFF, 0.6666667f);
            // Each value is trimmed to the room left beside its label and then right-aligned.
            String val = t.cabe(linhas[i][1], w - 30 - t.largura(linhas[i][0], 0.6666667f), 0.6666667f);
            t.texto(val, x + w - 6 - t.largura(val, 0.6666667f), yy + 6, 0xFFAAAAAA, 0.6666667f);
            if (i < 2) t.ret(x + 20, yy + 18, w - 26, 1, LINHA);
        }
    }

    // ---- página 2: cronômetro

    private static String tempo(long ms) {
        // Works in centiseconds, so 83456 ms gives 8345 and formats as 01:23,45; minutes do not
        // wrap, so past 99 minutes the field grows.
        long cs = ms / 10;
        return String.format(Locale.ROOT, "%02d:%02d,%02d", cs / 6000, (cs / 100) % 60, cs % 100);
    }

    private void cronometroPagina() {
        long ms = cronometro();
        String s = tempo(ms);
        boolean tab = tablet();
        float es = 3f;
        int ty = Y0 + (tab ? 30 : 44), lado = tab ? 160 : W;
        t.texto(s, (lado - t.largura(s, es)) / 2f, ty, 0xFFFFFFFF, es);
        int by = ty + 40, c1 = lado / 4, c2 = lado * 3 / 4;
        // With the stopwatch stopped at zero, the left button is dimmed and gets no zone.
        boolean temAlgo = ms > 0;
        botao(c1, by, rodando ? txt("braberix.peraos.rl.volta") : txt("braberix.peraos.rl.zerar"),
                0xFF3C3C42, !rodando && !temAlgo ? 0x66FFFFFF : 0xFFFFFFFF, rodando || temAlgo, () -> {
                    // While running, the left button records a cumulative lap reading; while
                    // stopped, it resets the total and the laps.
                    if (rodando) VOLTAS.add(0, cronometro());
                    else {
                        guardado = 0;
                        VOLTAS.clear();
                    }
                });
        botao(c2, by, rodando ? txt("braberix.peraos.rl.parar") : txt("braberix.peraos.rl.iniciar"),
                rodando ? Tela.mistura(VERMELHO, 0xFF000000, 0.15f)
                        : Tela.mistura(VERDE, 0xFF000000, 0.15f), 0xFFFFFFFF, true, () -> {
                    if (rodando) {
                        // Stopping folds the current run into guardado before clearing rodando,
                        // because cronometro reads rodando.
                        guardado = cronometro();
                        rodando = false;
                    } else {
                        desde = Util.m_137550_();
                        rodando = true;
                    }
                });

        // Cada volta mostra o tempo dela (delta); VOLTAS guarda as marcas
        // acumuladas, a mais nova primeiro.
        List<Long> parciais = new ArrayList<>();
        long ultima = 0;
        // Walks from the oldest reading to the newest and prepends each difference, so [9000,
        // 5000, 2000] becomes [4000, 3000, 2000].
        for (int i = VOLTAS.size() - 1; i >= 0; i--) {
            parciais.add(0, VOLTAS.get(i) - ultima);
            ultima = VOLTAS.get(i);
        }
        int lx = tab ? 172 : 8, lw = tab ? W - 180 : W - 16;
        int ly0 = tab ? Y0 + 24 : by + 30, ly1 = Y0 + H;
        // Returns before any clipping starts, so no clip or zone region is left open.
        if (parciais.isEmpty() && !rodando) return;
        // With no laps both extremes keep their sentinel values, and they are only used when there
        // are at least two laps.
        long melhor = Long.MAX_VALUE, pior = Long.MIN_VALUE;
        for (long medida : parciais) {
            melhor = Math.min(melhor, medida);
            pior = Math.max(pior, medida);
        }
        // A volta em curso entra no topo da lista com o tempo que leva até agora.
        List<String[]> itens = new ArrayList<>();
        List<Integer> cores = new ArrayList<>();
        // The running lap is numbered one past the recorded laps, and its time is measured from
        // the newest reading, which is 0 when there are none.
        itens.add(new String[]{txt("braberix.peraos.rl.volta_n", VOLTAS.size() + 1),
                tempo(ms - ultima)});
        cores.add(0xFFFFFFFF);
        for (int i = 0; i < parciais.size(); i++) {
            long medida = parciais.get(i);
            itens.add(new String[]{txt("braberix.peraos.rl.volta_n", parciais.size() - i),
                    tempo(medida)});
            // If every lap is equal, melhor equals pior and green wins because it is tested first.
            cores.add(parciais.size() > 1 && medida == melhor ? VERDE
                    : parciais.size() > 1 && medida == pior ? VERMELHO : 0xFFFFFFFF);
        }
        // As voltas rolam.
        t.recortar(lx - 2, ly0, lw + 4, ly1 - ly0);
        cortarZonas(lx - 2, ly0, lw + 4, ly1 - ly0);
        // Rows are 18 pixels, so the scroll limit is the list height plus 4 minus the visible
        // height, never below 0.
        float sc = rolVoltas.pos(Math.max(0, itens.size() * 18 + 4 - (ly1 - ly0)));
        for (int i = 0; i < itens.size(); i++) {
            int ry = Math.round(ly0 + i * 18 - sc);
            // Rows fully outside the clip are skipped.
            if (ry + 18 < ly0 || ry > ly1) continue;
            t.ret(lx, ry, lw, 1, LINHA);
            t.texto(itens.get(i)[0], lx + 2, ry + 6, cores.get(i), 0.6666667f);
            t.texto(itens.get(i)[1], lx + lw - 2 - t.largura(itens.get(i)[1], 0.6666667f),
                    ry + 6, cores.get(i), 0.6666667f);
        }
        // Zones and clipping are released in the reverse order they were opened, and then area
        // makes the region draggable.
        soltarZonas();
        t.soltar();
        area(lx - 2, ly0, lw + 4, ly1 - ly0, rolVoltas, false);
    }

    private void botao(int cx, int cy, String nome, int fundo, int letra, boolean vivo,
                       Runnable f) {
        // A 36-pixel round button centred on (cx, cy); when disabled it shows no pressed tint and
        // has no zone.
        boolean sob = vivo && apertado(cx - 18, cy - 18, 36, 36);
        t.arred(cx - 18, cy - 18, 36, 36, 18, sob ? Tela.mistura(fundo, 0xFFFFFFFF, 0.15f) : fundo);
        t.texto(nome, cx - t.largura(nome, 0.6666667f) / 2f, cy - 2, letra, 0.6666667f);
        if (vivo) zona(cx - 18, cy - 18, 36, 36, f);
    }

    // ---- página 3: alarmes

    private void alarmes() {
        int w = tablet() ? 236 : W - 12, x = (W - w) / 2, ya = Y0 + 22, yb = Y0 + H;
        t.recortar(0, ya, W, yb - ya);
        cortarZonas(0, ya, W, yb - ya);
        List<String> dica = t.quebrar(txt("braberix.peraos.rl.dica_alarme"), w - 8, 0.6666667f, 4);
        int n = Preferencias.alarmes.size();
        // Estimates the scroll height: 4 top + 72 for the two shortcuts + 16 for the header is 92,
        // then the rows, 8, the hint lines and 6, so two alarms with two hint lines give 186.
        int conteudo = 92 + Math.max(1, n) * (n == 0 ? 26 : 32) + 8 + dica.size() * 8 + 6;
        int y = Math.round(ya + 4 - rolAlarmes.pos(Math.max(0, conteudo - (yb - ya))));
        // Os dois atalhos: anoitecer e amanhecer.
        t.arred(x, y, w, 60, 7, GRUPO);
        linha(x, y, w, Glifo.LUA, LARANJA, txt("braberix.peraos.rl.ao_anoitecer"),
                txt("braberix.peraos.rl.toca_as", "18:30"), Preferencias.alarmeNoite,
                () -> Preferencias.alarmeNoite = !Preferencias.alarmeNoite);
        t.ret(x + 20, y + 30, w - 20, 1, LINHA);
        linha(x, y + 30, w, Glifo.SOL, SOL, txt("braberix.peraos.rl.ao_amanhecer"),
                txt("braberix.peraos.rl.toca_as", "05:30"), Preferencias.alarmeDia,
                () -> Preferencias.alarmeDia = !Preferencias.alarmeDia);
        y += 72;
        t.texto(txt("braberix.peraos.rl.meus"), x + 4, y + 3, 0xFFFFFFFF, 1f);
        int bx = x + w - 15;
        // The touch target for the 14-pixel plus button is padded to 22 pixels.
        boolean sob = apertado(bx - 4, y - 4, 22, 22);
        t.arred(bx, y - 1, 14, 14, 7, sob ? Tela.mistura(LARANJA, 0xFFFFFFFF, 0.25f) : LARANJA);
        Glifo.MAIS.desenhar(t, bx + 2.5f, y + 1.5f, 0xFF1A1206);
        zona(bx - 4, y - 4, 22, 22, () -> abrirFolha(-2));
        y += 16;
        if (n == 0) {
            t.arred(x, y, w, 26, 7, GRUPO);
            t.texto(t.cabe(txt("braberix.peraos.rl.nenhum"), w - 16, 0.6666667f), x + 8, y + 10,
                    APAGADO, 0.6666667f);
            // The empty-list placeholder also opens the sheet for a new alarm.
            zona(x, y, w, 26, () -> abrirFolha(-2));
            y += 26;
        } else {
            t.arred(x, y, w, n * 32, 7, GRUPO);
            for (int i = 0; i < n; i++) {
                Preferencias.Alarme a = Preferencias.alarmes.get(i);
                int iy = y + i * 32;
                if (apertado(x, iy, w - 32, 32))
                    t.ret(x, iy + (i == 0 ? 3 : 0), w, 32 - (i == 0 ? 3 : 0) - (i == n - 1 ? 3 : 0), 0x12FFFFFF);
                String hh = Relogio.hhmm(a.minuto);
                t.relogio(hh, x + 8, iy + 8, 1, a.ligado ? 0xFFFFFFFF : APAGADO);
                t.texto(t.cabe(txt("braberix.peraos.rl.todo_dia"),
                                w - 70 - Tela.larguraRelogio(hh, 1), 0.6666667f),
                        x + 14 + Tela.larguraRelogio(hh, 1), iy + 17, APAGADO, 0.6666667f);
                interruptor(x + w - 26, iy + 11, a.ligado);
                if (i < n - 1) t.ret(x + 8, iy + 31, w - 8, 1, LINHA);
                final int fi = i;
                // The row's zone stops 32 pixels short of the right edge, where a separate zone
                // flips the switch without opening the sheet.
                zona(x, iy, w - 32, 32, () -> abrirFolha(fi));
                zona(x + w - 32, iy, 32, 32, () -> {
                    a.ligado = !a.ligado;
                    Preferencias.salvar();
                    // Ao religar, avisa quanto falta pra tocar.
                    if (a.ligado) avisoFalta(a.minuto);
                });
            }
            y += n * 32;
        }
        // A dica rola junto com a lista.
        y += 8;
        for (int i = 0; i < dica.size(); i++)
            t.texto(dica.get(i), x + 4, y + i * 8, 0xFFAAAAAA, 0.6666667f);
        soltarZonas();
        t.soltar();
        area(0, ya, W, yb - ya, rolAlarmes, false);
    }

    private void linha(int x, int y, int w, Glifo g, int cor, String nome, String horario,
                       boolean ligado, Runnable f) {
        // The whole 30-pixel row is one zone, so a tap anywhere on it flips the shortcut.
        if (apertado(x, y, w, 30)) t.ret(x, y + 2, w, 26, 0x12FFFFFF);
        g.desenhar(t, x + 7, y + 6, cor);
        t.texto(t.cabe(nome, w - 20 - 32, 1f), x + 20, y + 6, 0xFFFFFFFF, 1f);
        t.texto(t.cabe(horario, w - 20 - 32, 0.6666667f), x + 20, y + 18, 0xFFAAAAAA, 0.6666667f);
        interruptor(x + w - 26, y + 10, ligado);
        zona(x, y, w, 30, () -> {
            f.run();
            Preferencias.salvar();
        });
    }

    private void interruptor(int x, int y, boolean ligado) {
        t.arred(x, y, 18, 10, 5, ligado ? VERDE : 0xFF484A52);
        // The 8-pixel knob sits at the right end when on and at the left end when off.
        t.arred(x + (ligado ? 9 : 1), y + 1, 8, 8, 4, 0xFFFFFFFF);
    }

    /** Mostra um aviso com quanto falta até o alarme do minuto dado tocar. */
    private void avisoFalta(int minuto) {
        // Converts the minute of the day to ticks, asks Relogio how long until then, and shows it
        // in short form.
        aviso(Glifo.RELOGIO, LARANJA,
                Relogio.minutosCurto(Relogio.faltam(Relogio.ticks(minuto))));
    }

    // ---- a folha de editar alarme

    private void abrirFolha(int qual) {
        editando = qual;
        folhaAberta = true;
        folhaMola.alvo(1f);
        // As rodas abrem no horário do alarme (ou na hora atual do jogo, se novo).
        int m = qual >= 0 && qual < Preferencias.alarmes.size() ? Preferencias.alarmes.get(qual).minuto
                : Relogio.minuto();
        // Minute 390 puts the hour wheel at 6 × 14 = 84 and the minute wheel at 30 × 14 = 420.
        rodaHora.pular((m / 60) * RODA);
        rodaMinuto.pular((m % 60) * RODA);
    }

    private void fecharFolha() {
        folhaAberta = false;
        folhaMola.soltar(0);
    }

    // O minuto do dia marcado nas duas rodas.
    private int escolhido() {
        // Each wheel position is divided by the row height, rounded and clamped, so a position of
        // 85 on the hour wheel reads hour 6.
        int h = Math.max(0, Math.min(23, Math.round(rodaHora.pos(23 * RODA) / (float) RODA)));
        int m = Math.max(0, Math.min(59, Math.round(rodaMinuto.pos(59 * RODA) / (float) RODA)));
        return h * 60 + m;
    }

    private void folhaAlarme() {
        // Re-checks the index on every frame, so a stale index is treated as a new alarm.
        final boolean editar = editando >= 0 && editando < Preferencias.alarmes.size();
        // The body is 26 pixels taller when editing, to make room for the delete button.
        int fw = tablet() ? 240 : W, corpo = editar ? 176 : 150;
        int y = folha(folhaMola, fw, corpo, GRUPO, this::fecharFolha);
        // folha signals with Integer.MIN_VALUE that nothing is shown, and editando is cleared only
        // if the sheet was not reopened meanwhile.
        if (y == Integer.MIN_VALUE) {
            if (!folhaAberta) editando = -1;
            return;
        }
        int x = (W - fw) / 2;
        // Cancelar / Salvar + o título.
        String cancel = txt("braberix.peraos.rl.cancelar");
        String salvar = txt("braberix.peraos.rl.salvar");
        String titulo = txt(editar ? "braberix.peraos.rl.editar_alarme" : "braberix.peraos.rl.novo_alarme");
        int ty = y + 13;
        boolean p1 = apertado(x, y + 6, 50, 20), p2 = apertado(x + fw - 50, y + 6, 50, 20);
        t.texto(cancel, x + 8, ty, p1 ? Tela.mistura(LARANJA, 0xFF000000, 0.4f) : LARANJA, 0.6666667f);
        t.texto(salvar, x + fw - 8 - t.largura(salvar, 0.6666667f), ty,
                p2 ? Tela.mistura(LARANJA, 0xFF000000, 0.4f) : LARANJA, 0.6666667f);
        t.texto(t.cabe(titulo, fw - 110, 0.6666667f),
                x + (fw - Math.min(fw - 110, t.largura(titulo, 0.6666667f))) / 2f, ty, 0xFFFFFFFF, 0.6666667f);
        zona(x, y + 6, 50, 20, this::fecharFolha);
        zona(x + fw - 50, y + 6, 50, 20, () -> salvar(editar));

        // As rodas de hora e minuto.
        int yc = y + 70, cx = W / 2;
        t.arred(cx - 44, yc - 7, 88, 14, 5, GRUPO2);
        // Stores the wheel boxes on every frame so rolou can hit-test the mouse wheel against
        // where they were last drawn.
        rodaHoraR = new int[]{cx - 40, yc - 35, 34, 70};
        rodaMinutoR = new int[]{cx + 6, yc - 35, 34, 70};
        roda(rodaHoraR, 24, rodaHora);
        roda(rodaMinutoR, 60, rodaMinuto);
        t.texto(":", cx - t.largura(":", 1f) / 2f, yc - 3, 0xFFFFFFFF, 1f);
        String dica = txt("braberix.peraos.rl.toca_todo_dia", Relogio.hhmm(escolhido()));
        t.texto(t.cabe(dica, fw - 16, 0.6666667f),
                x + (fw - Math.min(fw - 16, t.largura(dica, 0.6666667f))) / 2f, yc + 44, APAGADO, 0.6666667f);

        // Apagar (só ao editar).
        if (editar) {
            int ay = yc + 58;
            boolean ap = apertado(x + 8, ay, fw - 16, 20);
            t.arred(x + 8, ay, fw - 16, 20, 6, ap ? Tela.mistura(GRUPO2, 0xFFFFFFFF, 0.08f) : GRUPO2);
            String textoApagar = txt("braberix.peraos.rl.apagar_alarme");
            t.texto(textoApagar, x + (fw - t.largura(textoApagar, 0.6666667f)) / 2f, ay + 7, VERMELHO, 0.6666667f);
            // Captures the index when drawing and checks it again on tap, in case the list changed
            // in between.
            final int qual = editando;
            zona(x + 8, ay, fw - 16, 20, () -> {
                if (qual >= 0 && qual < Preferencias.alarmes.size()) {
                    Preferencias.alarmes.remove(qual);
                    Preferencias.salvar();
                }
                fecharFolha();
            });
        }
    }

    /** Uma roda inline ([x,y,w,h]) mostrando {@code n} números (0..n-1). */
    private void roda(int[] reg, int n, Rolagem r) {
        float pos = r.pos((n - 1) * RODA);
        int yc = reg[1] + reg[3] / 2;
        t.recortar(reg[0], reg[1], reg[2], reg[3]);
        cortarZonas(reg[0], reg[1], reg[2], reg[3]);
        // Draws only the numbers within half a box height of the position, plus one more on each
        // side.
        int primeiro = Math.max(0, (int) Math.floor((pos - reg[3] / 2f) / RODA) - 1);
        int ultimo = Math.min(n - 1, (int) Math.ceil((pos + reg[3] / 2f) / RODA) + 1);
        for (int i = primeiro; i <= ultimo; i++) {
            float iy = yc - RODA / 2f + i * RODA - pos;
            // Os números desbotam conforme se afastam do centro.
            float d = Math.min(1f, Math.abs(iy + RODA / 2f - yc) / (reg[3] / 2f));
            // Alpha falls with distance from the centre down to a floor of 12 percent, so d = 0.5
            // gives alpha 134.
            int a = Math.round(255 * Math.max(0.12f, 1f - d * 0.95f));
            int rgb = d < 0.18f ? 0xFFFFFF : 0xAEAEB2;
            String nn = String.format(Locale.ROOT, "%02d", i);
            t.texto(nn, reg[0] + (reg[2] - t.largura(nn, 1f)) / 2f, iy + 3f, (a << 24) | rgb, 1f);
            final int fi = i;
            // Tapping a number scrolls its wheel to that value.
            zona(reg[0], Math.round(iy), reg[2], RODA, () -> r.ir(fi * RODA));
        }
        soltarZonas();
        t.soltar();
        area(reg[0], reg[1], reg[2], reg[3], r, false);
    }

    private void salvar(boolean editar) {
        int m = escolhido();
        if (editar) {
            // editando indexes the list here, and the editar flag was checked against the list
            // size when the sheet was drawn.
            Preferencias.Alarme a = Preferencias.alarmes.get(editando);
            a.minuto = m;
            a.ligado = true;
            // Editing switches the alarm back on and re-sorts the list before saving.
            Preferencias.ordenarAlarmes();
            Preferencias.salvar();
        } else if (!Preferencias.novoAlarme(m)) {
            aviso(Glifo.RELOGIO, LARANJA, Glifo.FECHAR, VERMELHO);
            fecharFolha();
            return;
        }
        avisoFalta(m);
        fecharFolha();
    }

    /** Com a folha aberta, as duas rodas ganham o rolar da roda do mouse. */
    @Override
    public boolean rolou(int x, int y, double dy) {
        if (folhaAberta) {
            // A wheel box left null before the sheet's first frame is skipped.
            for (int[] reg : new int[][]{rodaHoraR, rodaMinutoR}) {
                if (reg != null && x >= reg[0] && x < reg[0] + reg[2]
                        && y >= reg[1] && y < reg[1] + reg[3]) {
                    (reg == rodaHoraR ? rodaHora : rodaMinuto).rodinha(dy, RODA);
                    return true;
                }
            }
            return true; // folha capturando o rolar: fora dela nada anda
        }
        return super.rolou(x, y, dy);
    }

}
