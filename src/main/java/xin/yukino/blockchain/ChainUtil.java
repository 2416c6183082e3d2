/*
 * Most helpers send one blocking JSON-RPC request on the client's Web3j and pass the response to
 * processChainError, which turns an RPC error into a ChainErrorException, then unwrap the typed
 * result. The transfer overloads fill in defaults step by step: a gas price from the node, a gas
 * limit from the client, and the ether unit. They end in sendTransaction, which signs locally for
 * the client's chain id. parseEvmError builds an EvmErrorMsg from a failed eth_call, using either
 * an ABI-encoded revert string or the node's error message. Checked I/O exceptions escape
 * unchecked through SneakyThrows.
 */
package xin.yukino.blockchain;

import com.alibaba.fastjson2.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.collections4.CollectionUtils;
import org.web3j.abi.FunctionReturnDecoder;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.Utf8String;
import org.web3j.crypto.Credentials;
import org.web3j.protocol.core.DefaultBlockParameter;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.Response;
import org.web3j.protocol.core.methods.request.EthFilter;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.core.methods.response.EthBlock;
import org.web3j.protocol.core.methods.response.EthBlockNumber;
import org.web3j.protocol.core.methods.response.EthCall;
import org.web3j.protocol.core.methods.response.EthChainId;
import org.web3j.protocol.core.methods.response.EthEstimateGas;
import org.web3j.protocol.core.methods.response.EthGasPrice;
import org.web3j.protocol.core.methods.response.EthGetBalance;
import org.web3j.protocol.core.methods.response.EthGetCode;
import org.web3j.protocol.core.methods.response.EthGetTransactionCount;
import org.web3j.protocol.core.methods.response.EthGetTransactionReceipt;
import org.web3j.protocol.core.methods.response.EthLog;
import org.web3j.protocol.core.methods.response.EthSendTransaction;
import org.web3j.protocol.core.methods.response.Log;
import org.web3j.protocol.core.methods.response.NetVersion;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.protocol.core.methods.response.Web3ClientVersion;
import org.web3j.tx.RawTransactionManager;
import org.web3j.utils.Convert;

import xin.yukino.blockchain.chain.error.EvmError;
import xin.yukino.blockchain.chain.error.EvmErrorEnum;
import xin.yukino.blockchain.chain.error.EvmErrorMsg;
import xin.yukino.blockchain.chain.exception.ChainErrorException;

public class ChainUtil {

    @SneakyThrows
    public static BigInteger getBlockNumber(BlockChainClient blockChainClient) {
        EthBlockNumber ethBlockNumber = blockChainClient.getWeb3j().ethBlockNumber().send();
        processChainError(ethBlockNumber);
        return ethBlockNumber.getBlockNumber();
    }


    @SneakyThrows
    public static BigInteger getGasPrice(BlockChainClient blockChainClient) {
        EthGasPrice ethGasPrice = blockChainClient.getWeb3j().ethGasPrice().send();
        processChainError(ethGasPrice);
        return ethGasPrice.getGasPrice();
    }


    @SneakyThrows
    public static String getNetVersion(BlockChainClient blockChainClient) {
        NetVersion netVersion = blockChainClient.getWeb3j().netVersion().send();
        processChainError(netVersion);
        return netVersion.getNetVersion();
    }


    @SneakyThrows
    public static BigInteger getChainId(BlockChainClient blockChainClient) {
        EthChainId ethChainId = blockChainClient.getWeb3j().ethChainId().send();
        processChainError(ethChainId);
        return ethChainId.getChainId();
    }


    @SneakyThrows
    public static String getWeb3ClientVersion(BlockChainClient blockChainClient) {
        Web3ClientVersion web3ClientVersion = blockChainClient.getWeb3j().web3ClientVersion().send();
        processChainError(web3ClientVersion);
        return web3ClientVersion.getWeb3ClientVersion();
    }


    /**
     * The PENDING tag counts transactions still waiting in the pool as well. The result is
     * therefore the next usable nonce even while earlier sends are unmined.
     */
    @SneakyThrows
    public static BigInteger getNonce(String address, BlockChainClient blockChainClient) {
        EthGetTransactionCount ethGetTransactionCount = blockChainClient.getWeb3j()
                .ethGetTransactionCount(address, DefaultBlockParameterName.PENDING).send();
        processChainError(ethGetTransactionCount);
        return ethGetTransactionCount.getTransactionCount();
    }


    @SneakyThrows
    public static BigDecimal getBalance(String address, BlockChainClient blockChainClient) {
        EthGetBalance ethGetBalance = blockChainClient.getWeb3j().ethGetBalance(address, DefaultBlockParameterName.LATEST).send();
        processChainError(ethGetBalance);
        BigInteger balance = ethGetBalance.getBalance();
        int decimal = blockChainClient.getDecimal();
        // The result always has exactly `decimal` fraction digits. For example, with decimal 18 a
        // raw 1500000000000000000 becomes 1.500000000000000000. Dividing an integer by 10^decimal
        // at that scale is exact, so the rounding mode never changes a digit.
        return new BigDecimal(balance).divide(BigDecimal.TEN.pow(decimal), decimal, RoundingMode.HALF_DOWN);
    }


    @SneakyThrows
    public static String getCode(String address, BlockChainClient blockChainClient) {
        EthGetCode ethGetCode = blockChainClient.getWeb3j()
                .ethGetCode(address, DefaultBlockParameterName.LATEST).send();
        processChainError(ethGetCode);
        return ethGetCode.getCode();
    }


    @SneakyThrows
    public static List<Log> getLogs(DefaultBlockParameter blockNumberStart,
                                    DefaultBlockParameter blockNumberEnd,
                                    List<String> addresses, BlockChainClient blockChainClient,
                                    String... topics) {
        EthFilter ethFilter = new EthFilter(blockNumberStart, blockNumberEnd, addresses);
        // One topic per position: the event signature first, then each indexed argument.
        Arrays.stream(topics).forEach(ethFilter::addSingleTopic);
        EthLog ethLog = blockChainClient.getWeb3j().ethGetLogs(ethFilter).send();
        processChainError(ethLog);
        // A null or empty log list gives a new mutable empty list, never null.
        if (CollectionUtils.isEmpty(ethLog.getLogs())) {
            return Lists.newArrayList();
        }
        // Each entry is unwrapped from a LogObject into its Log. This relies on the node returning
        // full log objects rather than hashes.
        return ethLog.getLogs().stream().map(l -> ((EthLog.LogObject) l.get()).get()).collect(Collectors.toList());
    }


    public static List<Log> getLogs(long blockNumberStart, long blockNumberEnd,
                                    List<String> addresses, BlockChainClient blockChainClient,
                                    String... topics) {
        return getLogs(
                DefaultBlockParameter.valueOf(BigInteger.valueOf(blockNumberStart)),
                DefaultBlockParameter.valueOf(BigInteger.valueOf(blockNumberEnd)),
                addresses, blockChainClient, topics);
    }


    public static List<Log> getLogs(long blockNumber, List<String> addresses,
                                    BlockChainClient blockChainClient, String... topics) {
        // A single-block query: the same number is both the start and the end of the range.
        return getLogs(blockNumber, blockNumber, addresses, blockChainClient, topics);
    }


    public static List<Log> getLogs(long blockNumber, String address,
                                    BlockChainClient blockChainClient, String... topics) {
        return getLogs(blockNumber, Collections.singletonList(address), blockChainClient, topics);
    }


    @SneakyThrows
    public static EthBlock.Block getBlock(DefaultBlockParameter defaultBlockParameter,
                                          BlockChainClient blockChainClient) {
        // Passing true asks for full transaction objects in the block, not only their hashes.
        EthBlock ethBlock = blockChainClient.getWeb3j().ethGetBlockByNumber(defaultBlockParameter, true).send();
        processChainError(ethBlock);
        return ethBlock.getBlock();
    }


    public static EthBlock.Block getBlock(long blockNumber, BlockChainClient blockChainClient) {
        return getBlock(DefaultBlockParameter.valueOf(BigInteger.valueOf(blockNumber)), blockChainClient);
    }


    @SneakyThrows
    public static BigInteger estimateGas(Transaction transaction, BlockChainClient blockChainClient) {
        EthEstimateGas estimateGas = blockChainClient.getWeb3j().ethEstimateGas(transaction).send();
        processChainError(estimateGas);
        return estimateGas.getAmountUsed();
    }


    public static BigInteger estimateGas(String to, String data, BlockChainClient blockChainClient) {
        // The target address is used as both sender and recipient, so the estimate is for a call
        // made from the target itself.
        Transaction transaction = Transaction.createEthCallTransaction(to, to, data);
        return estimateGas(transaction, blockChainClient);
    }


    @SneakyThrows
    public static EthSendTransaction sendTransaction(BigInteger gasPrice, BigInteger gasLimit, String to, String data, BigInteger value, Credentials credentials, BlockChainClient blockChainClient) {
        // The manager signs with the given credentials and binds the signature to the client's
        // chain id, which the constructor cached. The RPC error check runs on the send response.
        RawTransactionManager transactionManager = new RawTransactionManager(blockChainClient.getWeb3j(), credentials, blockChainClient.getChainId().longValue());
        EthSendTransaction ethSendTransaction = transactionManager.sendTransaction(gasPrice, gasLimit, to, data, value);
        processChainError(ethSendTransaction);
        return ethSendTransaction;
    }


    public static EthSendTransaction transfer(BigInteger gasPrice, BigInteger gasLimit, String to, BigDecimal value, Convert.Unit unit, Credentials credentials, BlockChainClient blockChainClient) {
        // An empty data string makes this a plain value transfer. toBigIntegerExact throws
        // ArithmeticException if the amount has a fractional wei part; 1.5 ETHER gives
        // 1500000000000000000 wei, but 0.5 WEI fails.
        return sendTransaction(gasPrice, gasLimit, to, "", Convert.toWei(value, unit).toBigIntegerExact(), credentials, blockChainClient);
    }


    public static EthSendTransaction transfer(BigInteger gasPrice, String to, BigDecimal value, Convert.Unit unit, Credentials credentials, BlockChainClient blockChainClient) {
        // The gas limit comes from the client's transferGasLimit.
        return transfer(gasPrice, blockChainClient.getTransferGasLimit(), to, value, unit, credentials, blockChainClient);
    }


    public static EthSendTransaction transfer(String to, BigDecimal value, Convert.Unit unit, Credentials credentials, BlockChainClient blockChainClient) {
        // Each call makes an extra request for the node's current gas price.
        BigInteger gasPrice = getGasPrice(blockChainClient);
        return transfer(gasPrice, to, value, unit, credentials, blockChainClient);
    }


    public static EthSendTransaction transfer(String to, BigDecimal value, Credentials credentials, BlockChainClient blockChainClient) {
        return transfer(to, value, Convert.Unit.ETHER, credentials, blockChainClient);
    }


    @SneakyThrows
    public static TransactionReceipt getTransactionReceipt(String txHash, BlockChainClient blockChainClient) {
        EthGetTransactionReceipt ethGetTransactionReceipt = blockChainClient.getWeb3j().ethGetTransactionReceipt(txHash).send();
        processChainError(ethGetTransactionReceipt);
        Optional<TransactionReceipt> optional = ethGetTransactionReceipt.getTransactionReceipt();
        // Returns null instead of an empty Optional when the node has no receipt for the hash, for
        // example while the transaction is still pending.
        return optional.orElse(null);
    }


    public static EvmErrorMsg parseEvmError(EthCall ethCall) {

        // A call that did not revert gives DEFAULT.
        if (!ethCall.isReverted()) {
            return EvmErrorMsg.DEFAULT;
        }

        String result = ethCall.getValue();
        // If the returned data begins with EvmError.ERROR_METHOD_ID, the rest after that prefix is
        // ABI-decoded with EvmError.ERROR's parameter types. The first decoded value is the revert
        // string, stored with code 0, the UnKnow category and the raw result.
        if (result != null && result.startsWith(EvmError.ERROR_METHOD_ID)) {
            String hexRevertReason = result.substring(EvmError.ERROR_METHOD_ID.length());
            List<Type> decoded = FunctionReturnDecoder.decode(hexRevertReason, EvmError.ERROR.getParameters());
            String decodedRevertReason = ((Utf8String) decoded.get(0)).getValue();
            return new EvmErrorMsg(0, EvmErrorEnum.UnKnow, decodedRevertReason, result);
        }

        // A revert with no prefixed payload and no RPC error also gives DEFAULT.
        if (!ethCall.hasError()) {
            return EvmErrorMsg.DEFAULT;
        }

        Response.Error error = ethCall.getError();
        int code = error.getCode();
        String message = error.getMessage();

        return parseEvmError(message, code);
    }


    /**
     * If the message holds a JSON array, the text up to and including its last ']' is parsed as
     * strings: element 0 picks the category, element 1 is the reason and element 3 is the raw
     * data. For example, `["a","b","c","d"] tail` gives the category resolved from "a", the reason
     * "b" and the data "d", and element 2 is ignored. At least four elements are needed.
     */
    private static EvmErrorMsg parseEvmError(String message, int code) {

        int i = message.lastIndexOf("]");

        // others
        if (i == -1) {
            // Without a ']' the whole message is used to resolve the category and is kept as both
            // the reason and the raw text.
            EvmErrorEnum errorEnum = EvmErrorEnum.resolve(message);
            return new EvmErrorMsg(code, errorEnum, message, message);
        }

        // parse array string
        String reason = message.substring(0, i + 1);

        List<String> array = JSON.parseArray(reason, String.class);

        EvmErrorEnum errorEnum = EvmErrorEnum.resolve(array.get(0));

        return new EvmErrorMsg(
                code,
                errorEnum,
                array.get(1),
                array.get(3)
        );
    }


    /**
     * Callers of the helpers therefore get either a result or an exception. Responses without an
     * error pass through unchanged.
     */
    private static void processChainError(Response<?> response) {
        if (!response.hasError()) {
            return;
        }
        throw new ChainErrorException(response.getError());
    }

}
