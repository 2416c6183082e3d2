/*
 * Caches one BlockChainClient per URL string in a concurrent map, building it on the first request
 * and returning the cached instance after that. Building uses the supplied Web3jService if one is
 * given. Otherwise it picks a WebSocket or HTTP transport from the URL prefix, then wraps the
 * service in Web3j and lets the client fetch its network and chain ids.
 */
package xin.yukino.blockchain;

import com.google.common.collect.Maps;

import java.math.BigInteger;
import java.util.Map;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.Web3jService;
import org.web3j.protocol.http.HttpService;
import org.web3j.protocol.websocket.WebSocketService;

public class BlockChainClientFactory {

    private static final Logger log = LoggerFactory.getLogger(BlockChainClientFactory.class);


    /**
     * The key is only the URL. A later call with the same URL but a different decimal or gas limit
     * gets the first client, and its new values are ignored.
     */
    private static final Map<String, BlockChainClient> BLOCK_CHAIN_CLIENT_MAP = Maps.newConcurrentMap();


    public static BlockChainClient get(String url, int decimal, BigInteger maxGasLimit, BigInteger transferGasLimit, Web3jService web3jService) {
        // computeIfAbsent builds only when the URL is absent. If build throws, nothing is stored
        // and the exception reaches the caller, so a later call retries.
        return BLOCK_CHAIN_CLIENT_MAP.computeIfAbsent(url, k -> build(url, decimal, maxGasLimit, transferGasLimit, web3jService));
    }


    public static BlockChainClient get(String url, int decimal, BigInteger maxGasLimit, BigInteger transferGasLimit) {
        return BLOCK_CHAIN_CLIENT_MAP.computeIfAbsent(url, k -> build(url, decimal, maxGasLimit, transferGasLimit, null));
    }


    /**
     * Only looks up the cache. It returns null if no client was built for this URL.
     */
    public static BlockChainClient get(String url) {
        return BLOCK_CHAIN_CLIENT_MAP.get(url);
    }


    @SneakyThrows
    private static BlockChainClient build(String url, int decimal, BigInteger maxGasLimit, BigInteger transferGasLimit, Web3jService web3jService) {
        if (web3jService == null) {
            // URLs starting with "ws" get a WebSocket service that is connected before use; a
            // connect failure escapes unchecked. This transport is the one the ChainFlowUtil
            // subscriptions need. Every other URL goes over HTTP.
            if (url.startsWith("ws")) {
                WebSocketService webSocketService = new WebSocketService(url, false);
                webSocketService.connect();
                web3jService = webSocketService;
            } else {
                web3jService = new HttpService(url, false);
            }
        }
        Web3j web3j = Web3j.build(web3jService);
        return new BlockChainClient(web3j, decimal, maxGasLimit, transferGasLimit);
    }

}
