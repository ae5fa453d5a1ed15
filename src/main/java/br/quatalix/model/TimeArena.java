/*
 * Keeps one team's state for an arena: seven configuration locations, per-match counters, upgrade
 * levels, a trap queue and a shared 27-slot inventory created when first requested. Setup code
 * fills the locations, and configurado, iniciado and camposConfigurados report how many are set.
 * During a match, pending-item and progress values are kept separately for OURO and for every
 * other TipoGerador. limparConfiguracao wipes setup, while resetarPartida returns match state to
 * its starting values and leaves the locations in place.
 */
package br.quatalix.model;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.inventory.Inventory;

public class TimeArena {

    private final CorTime cor;

    private Location spawn;
    private Location cama;
    private Location geradorTime;
    private Location loja;
    private Location lojaUpgrades;
    private Location indicador;

    private Location centroIlha;
    /**
     * Default radius; both reset methods put 18 back if the value has been set to zero or below.
     */
    private int raioIlha = 18;

    /**
     * Both flags start true, and resetarPartida sets them true again.
     */
    private boolean camaViva = true;
    private boolean ativoNaPartida = true;
    private int contadorGeradorFerro;
    private int contadorGeradorOuro;
    private int itensPendentesFerro;
    private int itensPendentesOuro;
    private double progressoGeradorFerro;
    private double progressoGeradorOuro;

    /**
     * The getter returns this live set, so callers add and remove members in place.
     */
    private final Set<UUID> membrosAtivos = new HashSet<UUID>();
    /**
     * The constructor fills every UpgradeTipo with 0, so nivel finds an entry unless one is
     * removed through getUpgrades.
     */
    private final Map<UpgradeTipo, Integer> upgrades = new EnumMap<UpgradeTipo, Integer>(UpgradeTipo.class);
    /**
     * FIFO order; getTraps hands out the live queue, so callers enqueue and poll it directly.
     */
    private final Queue<TipoTrap> traps = new ArrayDeque<TipoTrap>();

    /**
     * Transient keeps it out of Java serialization. getBauTime creates it on first use, and both
     * reset methods null it so the next call builds a new, empty one.
     */
    private transient Inventory bauTime;

    public TimeArena(CorTime cor) {
        this.cor = cor;
        for (UpgradeTipo tipo : UpgradeTipo.values()) {
            upgrades.put(tipo, Integer.valueOf(0));
        }
    }

    public CorTime getCor() { return cor; }

    public Location getSpawn() { return spawn; }
    public void setSpawn(Location spawn) { this.spawn = spawn; }

    public Location getCama() { return cama; }
    public void setCama(Location cama) { this.cama = cama; }
    public boolean isCamaViva() { return camaViva; }
    public void setCamaViva(boolean camaViva) { this.camaViva = camaViva; }

    public Location getGeradorTime() { return geradorTime; }
    public void setGeradorTime(Location geradorTime) { this.geradorTime = geradorTime; }

    public Location getLoja() { return loja; }
    public void setLoja(Location loja) { this.loja = loja; }

    public Location getLojaUpgrades() { return lojaUpgrades; }
    public void setLojaUpgrades(Location lojaUpgrades) { this.lojaUpgrades = lojaUpgrades; }

    public Location getIndicador() { return indicador; }
    public void setIndicador(Location indicador) { this.indicador = indicador; }

    public Location getCentroIlha() { return centroIlha; }
    public void setCentroIlha(Location centroIlha) { this.centroIlha = centroIlha; }

    public int getRaioIlha() { return raioIlha; }
    public void setRaioIlha(int raioIlha) { this.raioIlha = raioIlha; }

    public boolean isAtivoNaPartida() { return ativoNaPartida; }
    public void setAtivoNaPartida(boolean ativoNaPartida) { this.ativoNaPartida = ativoNaPartida; }

    public int getContadorGeradorFerro() { return contadorGeradorFerro; }
    public void setContadorGeradorFerro(int contadorGeradorFerro) { this.contadorGeradorFerro = contadorGeradorFerro; }

    public int getContadorGeradorOuro() { return contadorGeradorOuro; }
    public void setContadorGeradorOuro(int contadorGeradorOuro) { this.contadorGeradorOuro = contadorGeradorOuro; }

    /**
     * Any value other than OURO, including DIAMANTE and ESMERALDA, reads the FERRO counter.
     */
    public int getItensPendentesGerador(TipoGerador tipoGerador) {
        return tipoGerador == TipoGerador.OURO ? itensPendentesOuro : itensPendentesFerro;
    }

    /**
     * Zero and negative amounts are ignored, so this method never lowers the count.
     */
    public void adicionarItensPendentesGerador(TipoGerador tipoGerador, int quantidade) {
        if (quantidade <= 0) {
            return;
        }
        if (tipoGerador == TipoGerador.OURO) {
            itensPendentesOuro += quantidade;
        } else {
            itensPendentesFerro += quantidade;
        }
    }

    /**
     * The subtraction stops at zero: with 3 pending, consuming 5 leaves 0 rather than -2.
     */
    public void consumirItensPendentesGerador(TipoGerador tipoGerador, int quantidade) {
        if (quantidade <= 0) {
            return;
        }
        if (tipoGerador == TipoGerador.OURO) {
            itensPendentesOuro = Math.max(0, itensPendentesOuro - quantidade);
        } else {
            itensPendentesFerro = Math.max(0, itensPendentesFerro - quantidade);
        }
    }

    public double getProgressoGerador(TipoGerador tipoGerador) {
        return tipoGerador == TipoGerador.OURO ? progressoGeradorOuro : progressoGeradorFerro;
    }

    /**
     * Negative progress is clamped to 0.0; no upper bound is applied, and non-OURO kinds share the
     * FERRO slot.
     */
    public void setProgressoGerador(TipoGerador tipoGerador, double progresso) {
        double valor = Math.max(0.0D, progresso);
        if (tipoGerador == TipoGerador.OURO) {
            progressoGeradorOuro = valor;
        } else {
            progressoGeradorFerro = valor;
        }
    }

    public Set<UUID> getMembrosAtivos() { return membrosAtivos; }
    public Map<UpgradeTipo, Integer> getUpgrades() { return upgrades; }

    /**
     * Returns 0 when the map has no entry for the type.
     */
    public int nivel(UpgradeTipo tipo) {
        Integer value = upgrades.get(tipo);
        return value == null ? 0 : value.intValue();
    }

    /**
     * Stores the level as given, with no check against any maximum.
     */
    public void setNivel(UpgradeTipo tipo, int nivel) {
        upgrades.put(tipo, Integer.valueOf(nivel));
    }

    public Queue<TipoTrap> getTraps() { return traps; }

    /**
     * The title joins the team's chat color and its upper-cased name. The inventory is built once
     * and reused until a reset or setBauTime replaces it.
     */
    public Inventory getBauTime() {
        if (bauTime == null) {
            bauTime = Bukkit.createInventory(null, 27, "§8Bau do Time - " + cor.getChatColor() + cor.getNome().toUpperCase());
        }
        return bauTime;
    }

    public void setBauTime(Inventory bauTime) {
        this.bauTime = bauTime;
    }

    /**
     * True only when all seven locations are set; raioIlha is not checked.
     */
    public boolean configurado() {
        return spawn != null
            && cama != null
            && geradorTime != null
            && loja != null
            && lojaUpgrades != null
            && indicador != null
            && centroIlha != null;
    }

    /**
     * True when at least one location is set, so iniciado() && !configurado() means setup is
     * partial.
     */
    public boolean iniciado() {
        return spawn != null
            || cama != null
            || geradorTime != null
            || loja != null
            || lojaUpgrades != null
            || indicador != null
            || centroIlha != null;
    }

    /**
     * Counts the same seven locations, from 0 to 7; with only spawn and cama set it returns 2.
     */
    public int camposConfigurados() {
        int total = 0;
        if (spawn != null) total++;
        if (cama != null) total++;
        if (geradorTime != null) total++;
        if (loja != null) total++;
        if (lojaUpgrades != null) total++;
        if (indicador != null) total++;
        if (centroIlha != null) total++;
        return total;
    }

    /**
     * Clears setup only: match counters, members, traps and upgrades are untouched, and raioIlha
     * keeps its value unless it is not positive.
     */
    public void limparConfiguracao() {
        this.spawn = null;
        this.cama = null;
        this.geradorTime = null;
        this.loja = null;
        this.lojaUpgrades = null;
        this.indicador = null;
        this.centroIlha = null;
        if (this.raioIlha <= 0) {
            this.raioIlha = 18;
        }
        this.bauTime = null;
    }

    /**
     * Locations are kept, every UpgradeTipo goes back to level 0, and the chest is dropped so its
     * contents do not carry into the next match.
     */
    public void resetarPartida() {
        this.camaViva = true;
        this.ativoNaPartida = true;
        this.contadorGeradorFerro = 0;
        this.contadorGeradorOuro = 0;
        this.itensPendentesFerro = 0;
        this.itensPendentesOuro = 0;
        this.progressoGeradorFerro = 0.0D;
        this.progressoGeradorOuro = 0.0D;
        this.membrosAtivos.clear();
        this.traps.clear();
        if (this.raioIlha <= 0) {
            this.raioIlha = 18;
        }
        this.bauTime = null;
        for (UpgradeTipo tipo : UpgradeTipo.values()) {
            upgrades.put(tipo, Integer.valueOf(0));
        }
    }
}
