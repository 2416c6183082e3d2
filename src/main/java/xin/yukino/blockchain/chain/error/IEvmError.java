package xin.yukino.blockchain.chain.error;

public interface IEvmError {

    /***
     * event out Type Signature Encoded methodId
     */
    String getMethodId();

    /***
     * 解析默认errors的特定类，例如encode data得到的 结果
     */
    static IEvmError parseDefaultError(EvmErrorMsg evmErrorMsg) {
        // Only Error(string) payloads are decoded here. Anything else falls back to the raw reason
        // text, which may be null.
        if (evmErrorMsg.isMethodId(EvmError.ERROR_METHOD_ID)) {
            return new EvmError(evmErrorMsg);
        }
        return new UnKnowError(evmErrorMsg.getReason());
    }
}
