/*
 * Holds one arena's setup data and the live state of its current match in a single mutable object.
 * Setup (map name, locations, mode, generators, one team per colour) is checked by configurada.
 * Team and player limits are derived from the mode, the custom-room flag and the personalised
 * overrides through limiteTimesEfetivo, coresAtivas and capacidadeMaxima. Match state (players,
 * spectators, team assignment, per-match counters and last-damage tracking) lives in collections
 * that the getters hand out directly, so callers change them in place. resetarPartidaCompleta
 * wipes that state and then picks the next estado from whether setup is complete.
 */
package br.quatalix.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;

public class Arena {

    private final String nome;
    private String mapaNome;
    private String mundoPartidaNome;
    /**
     * The only writes are this initialiser and setModo, which ignores null, so modo is never null;
     * minimoParaIniciar calls it without a check.
     */
    private ModoArena modo = ModoArena.SQUAD;
    /**
     * resetarPartidaCompleta recomputes this as AGUARDANDO or EDITANDO, depending on configurada.
     */
    private ArenaEstado estado = ArenaEstado.EDITANDO;
    private Location lobbyArena;
    private Location centroMapa;
    private Location deathmatchCentro;
    private Location limitePos1;
    private Location limitePos2;
    private int contagem;
    private int tempoPartida;
    private int tempoEncerramento;
    /**
     * Both levels start at 1 and go back to 1 on a full reset, not 0.
     */
    private int nivelDiamante = 1;
    private int nivelEsmeralda = 1;
    /**
     * Kept finite: setMultiplicadorForja turns NaN or infinity into 1.0.
     */
    private double multiplicadorForja = 1.0D;
    private boolean salaCustom;
    private UUID donoSalaCustom;
    private String templateBaseNome;
    private boolean autoInicioPausado;
    /**
     * A value of 0 or less means no override, both here and in limiteTimesPersonalizado.
     */
    private int maxJogadoresPersonalizado;
    private int limiteTimesPersonalizado;
    private boolean instanciaDinamica;
    /**
     * Filled in the constructor with one TimeArena for every colour, so each colour has an entry
     * even when the mode leaves it inactive; EnumMap iterates in enum order.
     */
    private final Map<CorTime, TimeArena> times = new EnumMap<CorTime, TimeArena>(CorTime.class);
    private final List<GeradorArena> geradores = new ArrayList<GeradorArena>();
    /**
     * LinkedHashSet keeps players and spectators in the order they were added.
     */
    private final Set<UUID> jogadores = new LinkedHashSet<UUID>();
    private final Set<UUID> espectadores = new LinkedHashSet<UUID>();
    private final Map<UUID, CorTime> timeJogador = new HashMap<UUID, CorTime>();
    private final Map<UUID, Integer> respawns = new HashMap<UUID, Integer>();
    private final Map<UUID, CorTime> baseInimigaAtual = new HashMap<UUID, CorTime>();
    private final Map<UUID, Integer> killsPartida = new HashMap<UUID, Integer>();
    private final Map<UUID, Integer> mortesPartida = new HashMap<UUID, Integer>();
    private final Map<UUID, Integer> finalKillsPartida = new HashMap<UUID, Integer>();
    /**
     * ultimoDanoJogador and ultimoDanoTempo are written and removed together, keyed by the damaged
     * player.
     */
    private final Map<UUID, UUID> ultimoDanoJogador = new HashMap<UUID, UUID>();
    private final Map<UUID, Long> ultimoDanoTempo = new HashMap<UUID, Long>();
    private final Set<String> blocosColocados = new HashSet<String>();
    private final Set<Integer> marcosDiamante = new HashSet<Integer>();
    private final Set<Integer> marcosEsmeralda = new HashSet<Integer>();

    public Arena(String nome) {
        this.nome = nome;
        for (CorTime cor : CorTime.values()) {
            times.put(cor, new TimeArena(cor));
        }
    }

    public String getNome() {
        return nome;
    }

    public String getMapaNome() {
        return mapaNome;
    }

    public void setMapaNome(String mapaNome) {
        this.mapaNome = mapaNome;
    }

    public String getMundoPartidaNome() {
        return mundoPartidaNome;
    }

    public void setMundoPartidaNome(String mundoPartidaNome) {
        this.mundoPartidaNome = mundoPartidaNome;
    }

    public ModoArena getModo() {
        return modo;
    }

    public void setModo(ModoArena modo) {
        if (modo != null) {
            this.modo = modo;
        }
    }

    public ArenaEstado getEstado() {
        return estado;
    }

    public void setEstado(ArenaEstado estado) {
        this.estado = estado;
    }

    public Location getLobbyArena() {
        return lobbyArena;
    }

    public void setLobbyArena(Location lobbyArena) {
        this.lobbyArena = lobbyArena;
    }

    public Location getCentroMapa() {
        return centroMapa;
    }

    public void setCentroMapa(Location centroMapa) {
        this.centroMapa = centroMapa;
    }

    public Location getDeathmatchCentro() {
        return deathmatchCentro;
    }

    public void setDeathmatchCentro(Location deathmatchCentro) {
        this.deathmatchCentro = deathmatchCentro;
    }

    public Location getLimitePos1() {
        return limitePos1;
    }

    public void setLimitePos1(Location limitePos1) {
        this.limitePos1 = limitePos1;
    }

    public Location getLimitePos2() {
        return limitePos2;
    }

    public void setLimitePos2(Location limitePos2) {
        this.limitePos2 = limitePos2;
    }

    public int getContagem() {
        return contagem;
    }

    public void setContagem(int contagem) {
        this.contagem = contagem;
    }

    public int getTempoPartida() {
        return tempoPartida;
    }

    public void setTempoPartida(int tempoPartida) {
        this.tempoPartida = tempoPartida;
    }

    public int getTempoEncerramento() {
        return tempoEncerramento;
    }

    public void setTempoEncerramento(int tempoEncerramento) {
        this.tempoEncerramento = tempoEncerramento;
    }

    public int getNivelDiamante() {
        return nivelDiamante;
    }

    public void setNivelDiamante(int nivelDiamante) {
        this.nivelDiamante = nivelDiamante;
    }

    public int getNivelEsmeralda() {
        return nivelEsmeralda;
    }

    public void setNivelEsmeralda(int nivelEsmeralda) {
        this.nivelEsmeralda = nivelEsmeralda;
    }

    public double getMultiplicadorForja() {
        return multiplicadorForja;
    }

    public void setMultiplicadorForja(double multiplicadorForja) {
        if (Double.isNaN(multiplicadorForja) || Double.isInfinite(multiplicadorForja)) {
            this.multiplicadorForja = 1.0D;
            return;
        }
        this.multiplicadorForja = multiplicadorForja;
    }

    public boolean isSalaCustom() {
        return salaCustom;
    }

    public void setSalaCustom(boolean salaCustom) {
        this.salaCustom = salaCustom;
    }

    public UUID getDonoSalaCustom() {
        return donoSalaCustom;
    }

    public void setDonoSalaCustom(UUID donoSalaCustom) {
        this.donoSalaCustom = donoSalaCustom;
    }

    public String getTemplateBaseNome() {
        return templateBaseNome;
    }

    public void setTemplateBaseNome(String templateBaseNome) {
        this.templateBaseNome = templateBaseNome;
    }

    public boolean isAutoInicioPausado() {
        return autoInicioPausado;
    }

    public void setAutoInicioPausado(boolean autoInicioPausado) {
        this.autoInicioPausado = autoInicioPausado;
    }

    public int getMaxJogadoresPersonalizado() {
        return maxJogadoresPersonalizado;
    }

    public void setMaxJogadoresPersonalizado(int maxJogadoresPersonalizado) {
        this.maxJogadoresPersonalizado = maxJogadoresPersonalizado;
    }

    public int getLimiteTimesPersonalizado() {
        return limiteTimesPersonalizado;
    }

    public void setLimiteTimesPersonalizado(int limiteTimesPersonalizado) {
        this.limiteTimesPersonalizado = limiteTimesPersonalizado;
    }

    public boolean isInstanciaDinamica() {
        return instanciaDinamica;
    }

    public void setInstanciaDinamica(boolean instanciaDinamica) {
        this.instanciaDinamica = instanciaDinamica;
    }

    /**
     * Each getter below returns the live collection, not a copy, so changes made by callers go
     * straight into the arena.
     */
    public Map<CorTime, TimeArena> getTimes() {
        return times;
    }

    public TimeArena getTime(CorTime cor) {
        return cor == null ? null : times.get(cor);
    }

    public List<GeradorArena> getGeradores() {
        return geradores;
    }

    public Set<UUID> getJogadores() {
        return jogadores;
    }

    public Set<UUID> getEspectadores() {
        return espectadores;
    }

    public Map<UUID, CorTime> getTimeJogador() {
        return timeJogador;
    }

    public Map<UUID, Integer> getRespawns() {
        return respawns;
    }

    public Map<UUID, CorTime> getBaseInimigaAtual() {
        return baseInimigaAtual;
    }

    public Map<UUID, Integer> getKillsPartida() {
        return killsPartida;
    }

    public Map<UUID, Integer> getMortesPartida() {
        return mortesPartida;
    }

    public Map<UUID, Integer> getFinalKillsPartida() {
        return finalKillsPartida;
    }

    /**
     * The three registrar methods delegate to incrementar, so a null uuid is ignored rather than
     * stored.
     */
    public void registrarKillPartida(UUID uuid) {
        incrementar(killsPartida, uuid);
    }

    public void registrarMortePartida(UUID uuid) {
        incrementar(mortesPartida, uuid);
    }

    public void registrarFinalKillPartida(UUID uuid) {
        incrementar(finalKillsPartida, uuid);
    }

    /**
     * Clears only counters and damage tracking; players, teams and generators are left alone.
     */
    public void limparStatsPartida() {
        killsPartida.clear();
        mortesPartida.clear();
        finalKillsPartida.clear();
        ultimoDanoJogador.clear();
        ultimoDanoTempo.clear();
    }

    /**
     * A missing key counts as 0, so the first call stores 1, the next 2, and so on.
     */
    private void incrementar(Map<UUID, Integer> map, UUID uuid) {
        if (map == null || uuid == null) {
            return;
        }
        Integer atual = map.get(uuid);
        map.put(uuid, atual == null ? Integer.valueOf(1) : Integer.valueOf(atual.intValue() + 1));
    }

    /**
     * Nulls and self-damage are dropped, so a player is never recorded as their own attacker; a
     * new hit overwrites the old attacker and timestamp.
     */
    public void registrarUltimoDano(UUID alvo, UUID atacante) {
        if (alvo == null || atacante == null || alvo.equals(atacante)) {
            return;
        }
        ultimoDanoJogador.put(alvo, atacante);
        ultimoDanoTempo.put(alvo, Long.valueOf(System.currentTimeMillis()));
    }

    /**
     * Returns the last attacker only while the hit is still recent; a validadeMs of 0 or less
     * turns expiry off. Example: hit at t=1000, validadeMs=5000, queried at t=7000: 6000 > 5000,
     * so the entry is removed and null is returned.
     */
    public UUID buscarUltimoAtacanteValido(UUID alvo, long validadeMs) {
        if (alvo == null) {
            return null;
        }
        UUID atacante = ultimoDanoJogador.get(alvo);
        Long tempo = ultimoDanoTempo.get(alvo);
        if (atacante == null || tempo == null) {
            return null;
        }
        if (validadeMs > 0L && (System.currentTimeMillis() - tempo.longValue()) > validadeMs) {
            limparUltimoDano(alvo);
            return null;
        }
        return atacante;
    }

    public void limparUltimoDano(UUID alvo) {
        if (alvo == null) {
            return;
        }
        ultimoDanoJogador.remove(alvo);
        ultimoDanoTempo.remove(alvo);
    }

    public Set<String> getBlocosColocados() {
        return blocosColocados;
    }

    public Set<Integer> getMarcosDiamante() {
        return marcosDiamante;
    }

    public Set<Integer> getMarcosEsmeralda() {
        return marcosEsmeralda;
    }

    /**
     * Keeps only active teams whose configurado() is true, in enum order.
     */
    public Collection<TimeArena> timesConfigurados() {
        List<TimeArena> resultado = new ArrayList<TimeArena>();
        for (TimeArena time : timesDoModo()) {
            if (time.configurado()) {
                resultado.add(time);
            }
        }
        return resultado;
    }

    public Collection<TimeArena> timesDoModo() {
        List<TimeArena> resultado = new ArrayList<TimeArena>();
        for (CorTime cor : coresAtivas()) {
            TimeArena time = times.get(cor);
            if (time != null) {
                resultado.add(time);
            }
        }
        return resultado;
    }

    /**
     * Takes the first limite colours in declaration order; a limit of 4 gives AZUL, VERMELHO,
     * VERDE, AMARELO.
     */
    public List<CorTime> coresAtivas() {
        List<CorTime> resultado = new ArrayList<CorTime>();
        int limite = limiteTimesEfetivo();
        CorTime[] cores = CorTime.values();
        for (int i = 0; i < cores.length && i < limite; i++) {
            resultado.add(cores[i]);
        }
        return resultado;
    }

    /**
     * Examples: SQUAD (4 teams), not custom, override 6 gives max(2, min(4,6)) = 4. In a custom
     * room limiteGlobal is all 8 colours, so override 6 gives 6 and override 1 is raised to 2. A
     * custom room with no override gives max(2, min(8,4)) = 4. With neither, the mode's value is
     * returned unclamped.
     */
    public int limiteTimesEfetivo() {
        int limitePadrao = modo == null ? CorTime.values().length : modo.getMaximoTimes();
        int limiteGlobal = salaCustom ? CorTime.values().length : limitePadrao;
        if (limiteTimesPersonalizado > 0) {
            return Math.max(2, Math.min(limiteGlobal, limiteTimesPersonalizado));
        }
        if (salaCustom) {
            return Math.max(2, Math.min(limiteGlobal, limitePadrao));
        }
        return limitePadrao;
    }

    /**
     * Default capacity is team size times effective team count, e.g. SQUAD 4 x 4 = 16. A normal
     * room clamps an override to [2, 16], so 20 becomes 16. A custom room clamps it to [2, 80], so
     * 100 becomes 80.
     */
    public int capacidadeMaxima() {
        int base = modo == null ? 1 : modo.getTamanhoTime();
        int capacidadePadrao = limiteTimesEfetivo() * base;
        if (maxJogadoresPersonalizado > 0) {
            if (salaCustom) {
                // Custom rooms are clamped to a fixed range instead of the team capacity.
                return Math.max(2, Math.min(80, maxJogadoresPersonalizado));
            }
            return Math.max(2, Math.min(capacidadePadrao, maxJogadoresPersonalizado));
        }
        return capacidadePadrao;
    }

    /**
     * Counts only DIAMANTE and ESMERALDA generators that have a location; other types are ignored
     * here.
     */
    public boolean configurada() {
        int diamantes = 0;
        int esmeraldas = 0;
        for (GeradorArena gerador : geradores) {
            if (gerador.getTipo() == TipoGerador.DIAMANTE && gerador.getLocal() != null) {
                diamantes++;
            } else if (gerador.getTipo() == TipoGerador.ESMERALDA && gerador.getLocal() != null) {
                esmeraldas++;
            }
        }
        // timesConfigurados covers only active teams, so reaching limiteTimesEfetivo means every
        // active team is configured. deathmatchCentro is not required.
        return mapaNome != null && !mapaNome.trim().isEmpty()
            && lobbyArena != null
            && centroMapa != null
            && limitePos1 != null
            && limitePos2 != null
            && timesConfigurados().size() >= limiteTimesEfetivo()
            && diamantes > 0
            && esmeraldas > 0;
    }

    /**
     * Needs two full teams, at least 2 players, capped by capacity. SOLO gives 2; SQUAD gives 8 of
     * 16; a custom room capped at 5 players gives min(5, 8) = 5.
     */
    public int minimoParaIniciar() {
        int minimoModo = Math.max(2, modo.getTamanhoTime() * 2);
        return Math.max(2, Math.min(capacidadeMaxima(), minimoModo));
    }

    public void resetarPartidaCompleta() {
        contagem = 0;
        tempoPartida = 0;
        tempoEncerramento = 0;
        nivelDiamante = 1;
        nivelEsmeralda = 1;
        marcosDiamante.clear();
        marcosEsmeralda.clear();
        jogadores.clear();
        espectadores.clear();
        timeJogador.clear();
        respawns.clear();
        baseInimigaAtual.clear();
        limparStatsPartida();
        blocosColocados.clear();
        // Every team is reset, including colours that are inactive in the current mode.
        for (TimeArena time : times.values()) {
            time.resetarPartida();
        }
        for (GeradorArena gerador : geradores) {
            gerador.resetar();
        }
        // Set last, from setup data the reset does not touch: a complete arena becomes AGUARDANDO,
        // otherwise it returns to EDITANDO.
        estado = configurada() ? ArenaEstado.AGUARDANDO : ArenaEstado.EDITANDO;
    }
}
