/*
 * Tests the library's chain reads, transfers, contract calls, log queries, revert parsing, proxy
 * creation and websocket subscriptions against a local node on port 8545. A test contract is
 * deployed once before all tests, and its address and the HTTP client are held in static fields
 * that every test then uses. Transactions are signed by one fixed account, and the receipt helper
 * asserts success, so a reverted transaction fails the test that sent it. Some revert shapes are
 * built as JSON by hand and parsed into EthCall objects so that parseEvmError can be checked on
 * responses the node does not send directly.
 */
package xin.yukino.blockchain;

import com.alibaba.fastjson2.JSON;

import io.reactivex.disposables.Disposable;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.web3j.abi.EventEncoder;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.FunctionReturnDecoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.DynamicBytes;
import org.web3j.abi.datatypes.Event;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Utf8String;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.Keys;
import org.web3j.protocol.ObjectMapperFactory;
import org.web3j.protocol.core.methods.response.EthCall;
import org.web3j.protocol.core.methods.response.EthSendTransaction;
import org.web3j.protocol.core.methods.response.Log;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.protocol.websocket.events.LogNotification;
import org.web3j.protocol.websocket.events.NewHeadsNotification;
import org.web3j.utils.Numeric;

import xin.yukino.blockchain.chain.error.EvmError;
import xin.yukino.blockchain.chain.error.EvmErrorEnum;
import xin.yukino.blockchain.chain.error.EvmErrorMsg;
import xin.yukino.blockchain.chain.error.IEvmError;
import xin.yukino.blockchain.chain.error.UnKnowError;
import xin.yukino.blockchain.chain.exception.ChainErrorException;
import xin.yukino.blockchain.constant.Web3Constant;
import xin.yukino.blockchain.contract.eip.EIP1167;
import xin.yukino.blockchain.contract.eip.eip4337.SenderAddressResult;
import xin.yukino.blockchain.contract.eip.eip4337.StakeInfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs each job of the library against the local node started by `npm run node`.
 */
class BlockChainTest {

    private static final String HTTP_URL = "http://127.0.0.1:8545";

    private static final String WS_URL = "ws://127.0.0.1:8545";

    /**
     * Signs every transaction in these tests, and is the sender of every eth_call. Its address is
     * expected back in the Ping topic and in the decoded sender-address revert.
     */
    private static final Credentials ACCOUNT_0 = Credentials.create("0x4b68843b8f0ddb962547b1458b41c776675272fbfc23b25ac655d5811cf76dad");

    /**
     * The indexed address goes into the second topic, and only the non-indexed uint256 goes into
     * the log data, so the data decodes straight to the pinged value.
     */
    private static final Event PING = new Event("Ping", List.of(new TypeReference<Address>(true) {
    }, TypeReference.create(Uint256.class)));

    /**
     * Set once in deploy and shared by all tests; the websocket test builds its own client.
     */
    private static BlockChainClient client;

    private static String contract;


    @BeforeAll
    static void deploy() throws Exception {
        // The client is created before the deploy, because receipt reads it.
        client = get(HTTP_URL);
        String bytecode = Files.readString(Path.of("src/test/resources/TestContract.bin")).trim();
        // A null target makes this a contract-creation transaction, so the receipt carries the new
        // contract's address.
        contract = receipt(ContractUtil.execute(null, bytecode, ACCOUNT_0, client)).getContractAddress();
    }


    private static BlockChainClient get(String url) {
        return BlockChainClientFactory.get(url, Web3Constant.EVM_NATIVE_TOKEN_DECIMAL, Web3Constant.EVM_MAX_GAS_LIMIT, Web3Constant.EVM_TRANSFER_GAS_LIMIT);
    }


    /**
     * Looks up the receipt by hash and asserts status 0x1, so any caller stops at a failed
     * transaction.
     */
    private static TransactionReceipt receipt(EthSendTransaction transaction) {
        TransactionReceipt receipt = ChainUtil.getTransactionReceipt(transaction.getTransactionHash(), client);
        assertEquals("0x1", receipt.getStatus());
        return receipt;
    }


    private static Function ping(long value) {
        return new Function("ping", List.of(new Uint256(value)), List.of());
    }


    private static EthCall call(String to, Function function) {
        return ContractUtil.call(ACCOUNT_0.getAddress(), to, function, client);
    }


    /**
     * Parses hand-written JSON with web3j's own mapper, giving EthCall objects in response shapes
     * the node is not asked to produce.
     */
    private static EthCall ethCall(String json) throws Exception {
        return ObjectMapperFactory.getObjectMapper().readValue(json, EthCall.class);
    }


    @Test
    void clientIsBuiltOncePerUrl() {
        for (String url : List.of(HTTP_URL, WS_URL)) {
            BlockChainClient built = get(url);
            assertEquals(BigInteger.valueOf(1337), built.getChainId());
            assertEquals("1337", built.getNetVersion());
            // The same URL must give back the identical instance, whether or not the decimal and
            // gas arguments are passed.
            assertSame(built, get(url));
            assertSame(built, BlockChainClientFactory.get(url));
        }
        // Port 1 has no node, and the factory is expected to return null rather than throw.
        assertNull(BlockChainClientFactory.get("http://127.0.0.1:1"));
    }


    @Test
    void chainReads() {
        BigInteger blockNumber = ChainUtil.getBlockNumber(client);
        assertEquals(blockNumber, ChainUtil.getBlock(blockNumber.longValue(), client).getNumber());
        assertTrue(ChainUtil.getGasPrice(client).signum() > 0);
        assertEquals(BigInteger.valueOf(1337), ChainUtil.getChainId(client));
        assertEquals("1337", ChainUtil.getNetVersion(client));
        // Only the prefix of the node's version string is checked.
        assertTrue(ChainUtil.getWeb3ClientVersion(client).startsWith("Ganache"));
        // A deployed contract has code longer than the bare "0x".
        assertTrue(ChainUtil.getCode(contract, client).length() > 2);
        // No transaction has the all-zero hash, so the lookup is expected to give null.
        assertNull(ChainUtil.getTransactionReceipt("0x" + "0".repeat(64), client));
    }


    @Test
    void transferMovesEther() throws Exception {
        String to = "0x" + Keys.getAddress(Keys.createEcKeyPair());
        BigInteger nonce = ChainUtil.getNonce(ACCOUNT_0.getAddress(), client);
        receipt(ChainUtil.transfer(to, new BigDecimal("1.25"), ACCOUNT_0, client));
        // BigDecimal equality also compares scale, so this pins that the balance comes back with
        // 18 fractional digits, not just the value 1.25.
        assertEquals(new BigDecimal("1.250000000000000000"), ChainUtil.getBalance(to, client));
        // One transfer raises the sender's nonce by exactly one.
        assertEquals(nonce.add(BigInteger.ONE), ChainUtil.getNonce(ACCOUNT_0.getAddress(), client));
    }


    @Test
    void contractTransactionEmitsLog() {
        TransactionReceipt receipt = receipt(ContractUtil.execute(contract, ping(42), ACCOUNT_0, client));
        long block = receipt.getBlockNumber().longValue();
        List<Log> logs = ChainUtil.getLogs(block, contract, client, EventEncoder.encode(PING));
        assertEquals(1, logs.size());
        assertEquals(BigInteger.valueOf(42), Numeric.toBigInt(logs.get(0).getData()));
        // The block before the ping is expected to hold no Ping from this contract. This shows
        // that the query covers only the block it is given.
        assertTrue(ChainUtil.getLogs(block - 1, contract, client, EventEncoder.encode(PING)).isEmpty());
        // topics match by position: the event signature, then the indexed sender
        String from = Numeric.toHexStringWithPrefixZeroPadded(Numeric.toBigInt(ACCOUNT_0.getAddress()), 64);
        // The address is left-padded to 32 bytes (64 hex digits), the width of a topic.
        assertEquals(1, ChainUtil.getLogs(block, contract, client, EventEncoder.encode(PING), from).size());
        // An all-zero sender topic matches nothing, which shows the extra topic actually filters.
        assertTrue(ChainUtil.getLogs(block, contract, client, EventEncoder.encode(PING), "0x" + "0".repeat(64)).isEmpty());
        BigInteger gas = ChainUtil.estimateGas(contract, FunctionEncoder.encode(ping(42)), client);
        // The estimate must exceed the plain transfer gas limit but stay under twice the gas the
        // real ping used.
        assertTrue(gas.compareTo(Web3Constant.EVM_TRANSFER_GAS_LIMIT) > 0 && gas.compareTo(receipt.getGasUsed().multiply(BigInteger.TWO)) < 0);
    }


    @Test
    void readCallDecodesStruct() {
        assertStakeInfo(contract);
    }


    private static void assertStakeInfo(String to) {
        Function stakeInfo = new Function("stakeInfo", List.of(), List.of(TypeReference.create(StakeInfo.class)));
        StakeInfo info = (StakeInfo) FunctionReturnDecoder.decode(call(to, stakeInfo).getValue(), stakeInfo.getOutputParameters()).get(0);
        assertEquals(BigInteger.ONE, info.getStake().getValue());
        assertEquals(BigInteger.TWO, info.getUnstakeDelaySec().getValue());
    }


    @Test
    void revertIsParsed() throws Exception {
        EthCall failed = call(contract, new Function("fail", List.of(new Utf8String("nope")), List.of()));
        EvmErrorMsg fromMessage = ChainUtil.parseEvmError(failed);
        assertEquals(-32000, fromMessage.getCode());
        // Revert data given only as message text yields the node's message as the reason, ending
        // in the revert string, with empty hex data.
        assertTrue(fromMessage.getReason().endsWith("revert nope"));
        assertEquals("0x", fromMessage.getHexData());
        // With no hex data, the default parser falls back to an UnKnowError that carries the raw
        // reason.
        assertEquals(fromMessage.getReason(), ((UnKnowError) IEvmError.parseDefaultError(fromMessage)).getMessage());

        // the node's revert data, read back through the other two shapes parseEvmError handles
        String errorData = JSON.parseObject(failed.getError().getData(), String.class);
        // The same revert hex, placed in the result field, is decoded to the plain reason "nope".
        // This is unlike the message form, where the reason only ends with it.
        EvmErrorMsg fromResult = ChainUtil.parseEvmError(ethCall("{\"result\":\"" + errorData + "\"}"));
        assertEquals("nope", fromResult.getReason());
        assertEquals("nope", ((EvmError) IEvmError.parseDefaultError(fromResult)).getMessage().getValue());

        EthCall sender = call(contract, new Function("getSenderAddress", List.of(new DynamicBytes(new byte[]{1})), List.of()));
        String senderData = JSON.parseObject(sender.getError().getData(), String.class);
        // Builds a message that is JSON array text followed by extra words. Its elements are the
        // error kind, the reason AA13, an empty string, and the sender-address revert data.
        String array = JSON.toJSONString(List.of("execution reverted", "AA13", "", senderData));
        EvmErrorMsg fromArray = ChainUtil.parseEvmError(ethCall("{\"error\":{\"code\":-32000,\"message\":" + JSON.toJSONString(array + " trailing") + "}}"));
        assertEquals(EvmErrorEnum.ExecutionReverted, fromArray.getErrorType());
        assertEquals("AA13", fromArray.getReason());
        // The fourth array element becomes the hex data, whose selector must match the
        // sender-address error.
        assertTrue(fromArray.isMethodId(SenderAddressResult.ERROR_METHOD_ID));
        // The contract's getSenderAddress revert encodes the caller, so the decoded address is
        // account 0.
        assertEquals(ACCOUNT_0.getAddress(), new SenderAddressResult(fromArray).getAddress().getValue());

        // A call that succeeds carries no error, and gives back the shared DEFAULT instance
        // itself.
        assertSame(EvmErrorMsg.DEFAULT, ChainUtil.parseEvmError(call(contract, ping(1))));
        assertEquals(EvmErrorEnum.UnKnow, EvmErrorEnum.resolve(" "));
        // A leading space and different capitalization must still resolve to ExecutionReverted. A
        // blank string and an unrelated message fall to UnKnow.
        assertEquals(EvmErrorEnum.ExecutionReverted, EvmErrorEnum.resolve(" Execution reverted: AA13"));
        assertEquals(EvmErrorEnum.UnKnow, EvmErrorEnum.resolve("out of gas"));
    }


    @Test
    void minimalProxyDelegatesToTarget() {
        String proxy = receipt(EIP1167.createMinProxy(contract, ACCOUNT_0, client)).getContractAddress();
        // The proxy's runtime code must be a fixed prefix, then the target address without 0x,
        // then a fixed suffix.
        assertEquals("0x363d3d373d3d3d363d73" + contract.substring(2) + "5af43d82803e903d91602b57fd5bf3", ChainUtil.getCode(proxy, client));
        // The struct read through the proxy must equal the one read from the target, since the
        // proxy delegates the call.
        assertStakeInfo(proxy);
    }


    @Test
    void subscriptionsReceiveHeadAndLog() throws Exception {
        BlockChainClient ws = get(WS_URL);
        BlockingQueue<NewHeadsNotification> heads = new LinkedBlockingQueue<>();
        BlockingQueue<LogNotification> logs = new LinkedBlockingQueue<>();
        // Both subscriptions are opened before the ping is sent, so its block and log arrive after
        // the listeners exist.
        Disposable headSubscription = ChainFlowUtil.newHeadsNotifications(heads::add, ws);
        Disposable logSubscription = ChainFlowUtil.logsNotifications(logs::add, List.of(contract), ws, EventEncoder.encode(PING));
        TransactionReceipt receipt = receipt(ContractUtil.execute(contract, ping(7), ACCOUNT_0, client));
        // Each poll waits up to ten seconds for the first notification.
        NewHeadsNotification head = heads.poll(10, TimeUnit.SECONDS);
        LogNotification log = logs.poll(10, TimeUnit.SECONDS);
        // The subscriptions are disposed before the asserts, so a failing assert does not leave
        // them open.
        headSubscription.dispose();
        logSubscription.dispose();
        assertEquals(receipt.getBlockNumber(), Numeric.toBigInt(head.getParams().getResult().getNumber()));
        assertEquals(receipt.getTransactionHash(), log.getParams().getResult().getTransactionHash());
        assertEquals(BigInteger.valueOf(7), Numeric.toBigInt(log.getParams().getResult().getData()));
    }


    @Test
    void rpcErrorBecomesChainErrorException() {
        // The node rejects an address without 0x as a parse error, code -32700. The exception
        // message is the code, a colon and a space, then the node's text.
        ChainErrorException error = assertThrows(ChainErrorException.class, () -> ChainUtil.getBalance("nothex", client));
        assertTrue(error.getMessage().startsWith("-32700: "), error.getMessage());
        assertTrue(error.getMessage().contains("must be prefixed with \"0x\""), error.getMessage());
    }

}
