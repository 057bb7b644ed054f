// Stand-in for the platform's IaType: only the value that this library passes.
package com.torneno.ix.analysis.index;

public enum IaType {
    AI_SKILL
}
