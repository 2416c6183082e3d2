/*
 * execute overloads send signed, state-changing contract transactions. Each fills in missing
 * defaults: a gas price from the node, the client's maxGasLimit as the gas limit, and a null
 * value. When a web3j Function is given, it is encoded to hex call data, and the overload then
 * delegates to ChainUtil.sendTransaction. call overloads run a read-only eth_call at the latest
 * block and return the raw EthCall without any error check. Callers inspect it themselves, for
 * example with ChainUtil.parseEvmError.
 */
package xin.yukino.blockchain;

import java.math.BigInteger;

import lombok.SneakyThrows;

import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.datatypes.Function;
import org.web3j.crypto.Credentials;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.core.methods.response.EthCall;
import org.web3j.protocol.core.methods.response.EthSendTransaction;

public class ContractUtil {

    public static EthSendTransaction execute(BigInteger gasPrice, BigInteger gasLimit, String to, BigInteger value, String data, Credentials credentials, BlockChainClient blockChainClient) {
        return ChainUtil.sendTransaction(gasPrice, gasLimit, to, data, value, credentials, blockChainClient);
    }


    public static EthSendTransaction execute(BigInteger gasPrice, BigInteger gasLimit, String to, String data, Credentials credentials, BlockChainClient blockChainClient) {
        return ChainUtil.sendTransaction(gasPrice, gasLimit, to, data, null, credentials, blockChainClient);
    }


    public static EthSendTransaction execute(BigInteger gasPrice, String to, BigInteger value, String data, Credentials credentials, BlockChainClient blockChainClient) {
        // The client's maxGasLimit is used instead of an estimate. The sender's balance must cover
        // that limit times the gas price, even if less gas is used.
        return ChainUtil.sendTransaction(gasPrice, blockChainClient.getMaxGasLimit(), to, data, value, credentials, blockChainClient);
    }


    public static EthSendTransaction execute(String to, BigInteger value, String data, Credentials credentials, BlockChainClient blockChainClient) {
        // Each call makes one extra request for the node's current gas price.
        BigInteger gasPrice = ChainUtil.getGasPrice(blockChainClient);
        return execute(gasPrice, to, value, data, credentials, blockChainClient);
    }


    public static EthSendTransaction execute(String to, BigInteger value, Function data, Credentials credentials, BlockChainClient blockChainClient) {
        BigInteger gasPrice = ChainUtil.getGasPrice(blockChainClient);
        // FunctionEncoder turns the Function into hex call data before the send.
        return execute(gasPrice, to, value, FunctionEncoder.encode(data), credentials, blockChainClient);
    }


    public static EthSendTransaction execute(String to, String data, Credentials credentials, BlockChainClient blockChainClient) {
        return execute(to, null, data, credentials, blockChainClient);
    }


    public static EthSendTransaction execute(String to, Function data, Credentials credentials, BlockChainClient blockChainClient) {
        return execute(to, null, FunctionEncoder.encode(data), credentials, blockChainClient);
    }


    @SneakyThrows
    public static EthCall call(String from, BigInteger nonce, BigInteger gasPrice, BigInteger gasLimit, String to, BigInteger value, String data, BlockChainClient blockChainClient) {
        Transaction transaction = Transaction.createFunctionCallTransaction(from, nonce, gasPrice, gasLimit, to, value, data);
        // Unlike the ChainUtil helpers, this does not check for errors. An RPC error or a revert
        // comes back inside the returned EthCall rather than as an exception.
        return blockChainClient.getWeb3j().ethCall(transaction, DefaultBlockParameterName.LATEST).send();
    }


    public static EthCall call(String from, String to, Function function, BlockChainClient blockChainClient) {
        return call(from, to, FunctionEncoder.encode(function), blockChainClient);
    }


    public static EthCall call(String from, String to, String function, BlockChainClient blockChainClient) {
        // Only the sender, target and call data are set; the nonce, gas price, gas limit and value
        // are passed as null.
        return call(from, null, null, null, to, null, function, blockChainClient);
    }

}
