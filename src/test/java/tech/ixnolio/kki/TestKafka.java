/*
 * Starts a real single-node KRaft Kafka, with one node acting as both broker and controller,
 * inside this JVM. It formats the storage, starts the node and waits for the broker before
 * returning. The caller must close the returned kit.
 */
package tech.ixnolio.kki;

import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;

/**
 * 在本JVM中启动一个真实的单节点Kafka（KRaft），供测试和示例使用
 */
public class TestKafka {
    /**
     * 启动Kafka，bootstrapServers()即为hosts
     */
    public static KafkaClusterTestKit start() throws Exception {
        KafkaClusterTestKit kafka = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
                .setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build())
                // 单个broker时，消费者分组的协调者需要副本数为1的偏移量主题
                .setConfigProp("offsets.topic.replication.factor", "1").build();
        // Storage must be formatted before the node can start.
        kafka.format();
        kafka.startup();
        // Callers connect only after the broker accepts connections.
        kafka.waitForReadyBrokers();
        return kafka;
    }
}
