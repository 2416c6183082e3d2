/*
 * Sorts raw error text into a category by case-insensitive prefix match and falls back to UnKnow.
 */
package xin.yukino.blockchain.chain.error;

import org.apache.commons.lang3.StringUtils;

public enum EvmErrorEnum {

    UnKnow("unKnow"),
    ExecutionReverted("execution reverted"),

    ;

    private final String type;

    public static EvmErrorEnum resolve(String type) {
        // Null or blank text yields UnKnow.
        if (StringUtils.isBlank(type)) {
            return UnKnow;
        }
        for (EvmErrorEnum anEnum : EvmErrorEnum.values()) {
            // The first match in declaration order wins, so "  Execution reverted: low balance" is
            // trimmed and resolves to ExecutionReverted.
            if (StringUtils.startsWithIgnoreCase(type.trim(), anEnum.type)) {
                return anEnum;
            }
        }
        return UnKnow;
    }

    public String getType() {
        return type;
    }

    EvmErrorEnum(String type) {
        this.type = type;
    }
}
