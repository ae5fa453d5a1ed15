/*
 * Tracks one player's editing of an arena: the selected team colour, the setup step, two chosen
 * positions and an optional pending replace confirmation. A confirmation is armed with a message
 * and a deadline and succeeds only if the same text, ignoring case, comes back before the
 * deadline; a success uses it up. Changing the selected team or the step drops any pending
 * confirmation, so it never carries over to a different context. Expiry is checked when it is
 * read, not by a timer.
 */
package br.quatalix.model;

import org.bukkit.Location;

public class SessaoEdicao {

    /**
     * Default confirmation window in milliseconds, 10 seconds.
     */
    private static final long DURACAO_PADRAO_CONFIRMACAO = 10000L;

    public enum EtapaEdicao {
        TIMES,
        GERADORES,
        LIMITES
    }

    private final Arena arena;
    private CorTime timeSelecionado = CorTime.AZUL;
    private EtapaEdicao etapa = EtapaEdicao.TIMES;
    private Location pos1;
    private Location pos2;
    private String confirmacaoSubstituicao;
    private long confirmacaoExpiraEm;

    public SessaoEdicao(Arena arena) {
        this.arena = arena;
    }

    public Arena getArena() {
        return arena;
    }

    public CorTime getTimeSelecionado() {
        return timeSelecionado;
    }

    public void setTimeSelecionado(CorTime timeSelecionado) {
        if (timeSelecionado != null) {
            this.timeSelecionado = timeSelecionado;
            limparConfirmacaoSubstituicao();
        }
    }

    public EtapaEdicao getEtapa() {
        return etapa;
    }

    public void setEtapa(EtapaEdicao etapa) {
        this.etapa = etapa;
        limparConfirmacaoSubstituicao();
    }

    /**
     * Steps to the next of all eight colours, not only the mode's active ones, wrapping so CINZA
     * goes back to AZUL.
     */
    public void avancarTime() {
        CorTime[] cores = CorTime.values();
        int atual = 0;
        for (int i = 0; i < cores.length; i++) {
            if (cores[i] == timeSelecionado) {
                atual = i;
                break;
            }
        }
        timeSelecionado = cores[(atual + 1) % cores.length];
        limparConfirmacaoSubstituicao();
    }

    public Location getPos1() {
        return pos1;
    }

    public void setPos1(Location pos1) {
        this.pos1 = pos1;
    }

    public Location getPos2() {
        return pos2;
    }

    public void setPos2(Location pos2) {
        this.pos2 = pos2;
    }

    public void registrarConfirmacaoSubstituicao(String mensagem) {
        registrarConfirmacaoSubstituicao(mensagem, DURACAO_PADRAO_CONFIRMACAO);
    }

    /**
     * A blank message clears any pending confirmation instead. The window is at least 1000 ms, so
     * a duration of 200 still expires after 1 second.
     */
    public void registrarConfirmacaoSubstituicao(String mensagem, long duracao) {
        if (mensagem == null || mensagem.trim().isEmpty()) {
            limparConfirmacaoSubstituicao();
            return;
        }
        confirmacaoSubstituicao = mensagem;
        confirmacaoExpiraEm = System.currentTimeMillis() + Math.max(1000L, duracao);
    }

    /**
     * Once the deadline has passed, the entry is cleared and false is returned. Wrong text returns
     * false but leaves the confirmation pending until it expires.
     */
    public boolean confirmarSubstituicao(String mensagem) {
        if (mensagem == null || confirmacaoSubstituicao == null) {
            return false;
        }
        if (System.currentTimeMillis() > confirmacaoExpiraEm) {
            limparConfirmacaoSubstituicao();
            return false;
        }
        if (!confirmacaoSubstituicao.equalsIgnoreCase(mensagem)) {
            return false;
        }
        limparConfirmacaoSubstituicao();
        return true;
    }

    /**
     * Also clears a confirmation whose deadline has passed before reporting false.
     */
    public boolean temConfirmacaoPendente() {
        if (confirmacaoSubstituicao == null) {
            return false;
        }
        if (System.currentTimeMillis() > confirmacaoExpiraEm) {
            limparConfirmacaoSubstituicao();
            return false;
        }
        return true;
    }

    public void limparConfirmacaoSubstituicao() {
        confirmacaoSubstituicao = null;
        confirmacaoExpiraEm = 0L;
    }
}
