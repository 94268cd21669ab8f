/*
 * Mutable, chainable builder over the inherited SettingsBase fields. Each setter writes one
 * inherited field and returns this, so calls can be chained in any order and a later call on the
 * same field overwrites an earlier one. Every constructor leaves the builder holding its own
 * Layout object rather than the reference the base provides.
 */
package com.example.settings;

import com.example.app.common.source.Source;

public class SettingsBuilder extends SettingsBase {
    /**
     * Builds a new Layout from whatever the base constructor left, so the builder holds a distinct
     * Layout instance.
     */
    public SettingsBuilder()                       { layout = new Layout(super.getLayout()); }
    /**
     * Delegates to the SettingsBase constructor below; fromSource must yield a SettingsBase, since
     * calling this constructor again would not compile.
     */
    public SettingsBuilder(Source settings)        { this(fromSource(settings)); }
    /**
     * After super(s) copies state, the layout is swapped for a distinct Layout built from it.
     */
    SettingsBuilder(SettingsBase s)                { super(s); layout = new Layout(super.getLayout()); }

    public SettingsBuilder setAlignment(Alignment alignment)   { this.alignment = alignment; return this; }
    /**
     * Stores the given reference as is, without the rebuild the constructors do; null is not
     * checked.
     */
    public SettingsBuilder setLayout(Layout layout)            { this.layout = layout; return this; }
    public SettingsBuilder setFlagA(boolean flagA)             { this.flagA = flagA; return this; }
    public SettingsBuilder setFlagB(boolean flagB)             { this.flagB = flagB; return this; }
    public SettingsBuilder setFlagC(boolean flagC)             { this.flagC = flagC; return this; }
    public SettingsBuilder setFlagD(boolean flagD)             { this.flagD = flagD; return this; }
    public SettingsBuilder setFlagE(boolean flagE)             { this.flagE = flagE; return this; }
    public SettingsBuilder setFlagF(boolean flagF)             { this.flagF = flagF; return this; }
    public SettingsBuilder setFlagG(boolean flagG)             { this.flagG = flagG; return this; }
    public SettingsBuilder setFlagH(boolean flagH)             { this.flagH = flagH; return this; }
    public SettingsBuilder setFlagI(boolean flagI)             { this.flagI = flagI; return this; }
    public SettingsBuilder setFlagJ(boolean flagJ)             { this.flagJ = flagJ; return this; }
    public SettingsBuilder setFlagK(boolean flagK)             { this.flagK = flagK; return this; }
    public SettingsBuilder setFlagL(boolean flagL)             { this.flagL = flagL; return this; }
    public SettingsBuilder setFlagM(boolean flagM)             { this.flagM = flagM; return this; }
    public SettingsBuilder setFlagN(boolean flagN)             { this.flagN = flagN; return this; }
    public SettingsBuilder setFlagO(boolean flagO)             { this.flagO = flagO; return this; }
    public SettingsBuilder setFlagP(boolean flagP)             { this.flagP = flagP; return this; }
    /**
     * Any int is stored unchecked, negatives and zero included.
     */
    public SettingsBuilder setCountA(int countA)               { this.countA = countA; return this; }
    public SettingsBuilder setCountB(int countB)               { this.countB = countB; return this; }
    public SettingsBuilder setCountC(int countC)               { this.countC = countC; return this; }
}
