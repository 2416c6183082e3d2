/*
 * Subscribes caller callbacks to live chain events, either contract logs or new block headers,
 * through the client's Web3j. It returns the Disposable that cancels each subscription. These
 * notification streams need a client built on a WebSocket transport, such as one the factory
 * creates from a "ws" URL.
 */
package xin.yukino.blockchain;

import com.google.common.collect.Lists;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.List;

import org.web3j.protocol.Web3j;
import org.web3j.protocol.websocket.events.LogNotification;
import org.web3j.protocol.websocket.events.NewHeadsNotification;

public class ChainFlowUtil {

    public static Disposable logsNotifications(Consumer<? super LogNotification> onNext, List<String> addresses, BlockChainClient blockChainClient, String... topics) {
        Web3j web3j = blockChainClient.getWeb3j();
        // The topics are passed in positional order as one list. The caller must dispose the
        // result to end the subscription.
        return web3j.logsNotifications(addresses, Lists.newArrayList(topics)).subscribe(onNext);
    }


    public static Disposable newHeadsNotifications(Consumer<? super NewHeadsNotification> onNext, BlockChainClient blockChainClient) {
        Web3j web3j = blockChainClient.getWeb3j();
        return web3j.newHeadsNotifications().subscribe(onNext);
    }
}
