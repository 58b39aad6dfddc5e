/*
 * Integration tests against one embedded broker that is shared by the whole class. Each test's
 * handler appends "topic:message" to a list, which the test thread reads through await. KF.close
 * after every test keeps state from leaking between tests.
 */
package tech.ixnolio.kki;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KFTest {
    private static KafkaClusterTestKit kafka;
    private static String hosts;
    /**
     * Synchronized because the handler runs on the consumer thread while the test thread reads the
     * list.
     */
    private final List<String> got = Collections.synchronizedList(new ArrayList<>());
    private final KkConsumer.Kki kki = (topic, message) -> got.add(topic + ":" + message);

    @BeforeAll
    static void start() throws Exception {
        kafka = TestKafka.start();
        hosts = kafka.bootstrapServers();
    }

    @AfterAll
    static void stop() throws Exception {
        kafka.close();
    }

    @AfterEach
    void close() {
        KF.close();
    }

    /**
     * Checks every 100 ms for up to 300 rounds (about 30 s). It returns a snapshot even if fewer
     * than count messages arrived, so the assertions then fail and show what did arrive.
     */
    private List<String> await(int count) throws InterruptedException {
        for (int i = 0; i < 300 && got.size() < count; i++) {
            Thread.sleep(100);
        }
        return new ArrayList<>(got);
    }

    @Test
    void subscribeByTopicNames() throws Exception {
        KF.initGlobalKKC(hosts, null, null);
        KF.subscribe(kki, "a", "b");
        KF.initGlobalKKP(hosts);
        KF.send("a", "1");
        KF.send("b", "x");
        KF.send("a", "");
        KF.send(null, "y");
        KF.send("a", "2");
        KF.send("b", "z");
        // Waits for four messages: the empty message on "a" and the null-topic send are expected
        // not to arrive, because an "a:" entry would break the first assertion. Order is compared
        // per topic only.
        List<String> all = await(4);
        assertEquals(List.of("a:1", "a:2"), all.stream().filter(m -> m.startsWith("a:")).toList());
        assertEquals(List.of("b:x", "b:z"), all.stream().filter(m -> m.startsWith("b:")).toList());
    }

    @Test
    void subscribeByPattern() throws Exception {
        // Messages are sent before any consumer exists, so receiving them depends on
        // auto.offset.reset=earliest for the new group gp.
        KF.initGlobalKKP(hosts);
        KF.send("p-1", "m1");
        KF.send("p-2", "m2");
        KF.close();
        KF.initKKC(hosts, "gp", "cp").subscribe(kki, Pattern.compile("p-.*"));
        List<String> all = await(2);
        // Sorted because the order across the two topics is not fixed.
        Collections.sort(all);
        assertEquals(List.of("p-1:m1", "p-2:m2"), all);
    }

    @Test
    void sendAfterCloseAndInitAgain() throws Exception {
        KKProducer kkp = KF.initKKP(hosts);
        kkp.send("c", "1");
        KF.close();
        // The retained producer is still used after close, and the test expects "c:2" not to be
        // received.
        kkp.send("c", "2");
        assertThrows(RuntimeException.class, () -> KF.send("c", "x"));
        KF.initGlobalKKP(hosts);
        KF.send("c", "3");
        KF.initKKC(hosts, "gc", "cc").subscribe(kki, "c");
        assertEquals(List.of("c:1", "c:3"), await(2));
    }

    @Test
    void facadeRules() {
        // Produces a different host string for the same broker.
        String other = hosts.replace("localhost", "127.0.0.1");
        assertSame(KF.initKKP(hosts + "," + other), KF.initKKP(hosts + "," + other));
        // The expected result depends on the order of the hosts in the string.
        assertNotSame(KF.initKKP(hosts + "," + other), KF.initKKP(other + "," + hosts));
        assertSame(KF.initKKC(hosts, null, null), KF.initKKC(hosts, null, null));
        // Plain concatenation would give "abc" for both pairs, yet distinct instances are
        // expected.
        assertNotSame(KF.initKKC(hosts, "ab", "c"), KF.initKKC(hosts, "a", "bc"));
        assertThrows(RuntimeException.class, () -> KF.initKKP(null));
        assertThrows(RuntimeException.class, () -> KF.initKKC(null, "g", "c"));
        // Only non-global instances were created here, so the global send and subscribe are
        // expected to throw.
        assertThrows(RuntimeException.class, () -> KF.send("t", "m"));
        assertThrows(RuntimeException.class, () -> KF.subscribe(kki, "t"));
    }
}
