/*
 * Stand-in for ZBar's com.yanzhenjie.zbar.SymbolSet: the symbols of the last scan.
 */
package com.yanzhenjie.zbar;

import java.util.Iterator;
import java.util.List;

public class SymbolSet implements Iterable<Symbol> {

    private final List<Symbol> symbols;

    SymbolSet(List<Symbol> symbols) {
        this.symbols = symbols;
    }

    @Override
    public Iterator<Symbol> iterator() {
        return symbols.iterator();
    }
}
