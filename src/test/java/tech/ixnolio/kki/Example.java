/*
 * Sends each line of standard input to topic kki-example and prints what comes back. The consumer
 * is set up and subscribed before the producer, and the process waits before closing.
 */
package tech.ixnolio.kki;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.kafka.common.test.KafkaClusterTestKit;

/**
 * 示例：把标准输入的每一行发送到主题kki-example，并打印收到的消息
 * <p>
 * 参数为Kafka的服务地址，不传时在本JVM中启动一个Kafka。
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // With an address argument no broker is started, so kafka stays null and is closed only
        // when it was started here.
        KafkaClusterTestKit kafka = args.length > 0 ? null : TestKafka.start();
        String hosts = args.length > 0 ? args[0] : kafka.bootstrapServers();
        // Null group and client ids are passed on as they are.
        KF.initGlobalKKC(hosts, null, null);
        KF.subscribe((topic, message) -> System.out.println(topic + ": " + message), "kki-example");
        KF.initGlobalKKP(hosts);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            KF.send("kki-example", line);
        }
        // 等待最后的消息被收到
        Thread.sleep(5000);
        KF.close();
        if (kafka != null) kafka.close();
    }
}
