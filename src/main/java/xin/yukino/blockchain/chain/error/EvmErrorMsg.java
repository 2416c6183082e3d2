/*
 * Holds one EVM error: its numeric code, category, raw reason text and hex revert data. The
 * constructor stores the hex data with a 0x prefix, so selector checks always see the prefix.
 */
package xin.yukino.blockchain.chain.error;

import org.apache.commons.lang3.StringUtils;

import xin.yukino.blockchain.constant.Web3Constant;

public class EvmErrorMsg {

    /**
     * Placeholder with the lowest int code, an empty reason and bare "0x" data, so isMethodId
     * returns false for it.
     */
    public final static EvmErrorMsg DEFAULT = new EvmErrorMsg(Integer.MIN_VALUE, EvmErrorEnum.UnKnow, "", Web3Constant.HEX_PREFIX);

    private final int code;
    private final EvmErrorEnum errorType;
    /**
     * web3j 获取到的原始原因字段
     */
    private final String reason;

    /**
     * Error(string) 的二进制数据
     */
    private final String hexData;

    public EvmErrorMsg(int code, EvmErrorEnum errorType, String reason, String hexData) {
        this.code = code;
        this.errorType = errorType;
        this.reason = reason;
        // Null data or data without the 0x prefix is replaced by bare "0x", so "abcd" is stored as
        // "0x".
        if (StringUtils.startsWithIgnoreCase(hexData, Web3Constant.HEX_PREFIX)) {
            this.hexData = hexData;
        } else {
            this.hexData = Web3Constant.HEX_PREFIX;
        }
    }

    public boolean isMethodId(String methodId) {
        // Bare "0x" carries no selector, so it matches nothing, not even a methodId of "0x".
        if (StringUtils.startsWithIgnoreCase(this.hexData, Web3Constant.HEX_PREFIX) && this.hexData.length() > 2) {
            return StringUtils.startsWithIgnoreCase(this.hexData, methodId);
        }
        return false;
    }

    public int getCode() {
        return code;
    }

    public EvmErrorEnum getErrorType() {
        return errorType;
    }

    public String getReason() {
        return reason;
    }

    public String getHexData() {
        return hexData;
    }
}
