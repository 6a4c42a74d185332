/*
 * ShopParser 示例：从标准输入逐行读取店铺名称，每行打印一条解析结果（ShopModel 或 null）。
 * 构建后运行：java -cp target/classes examples/ShopParserExample.java [platCode]
 */
import com.selmetra.ShopParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class ShopParserExample {

    public static void main(String[] args) throws Exception {
        ShopParser parser = new ShopParser();
        // Input is read as UTF-8, as RuleManager reads the API; output is written the same way.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        // Autoflush is on, so each result shows as soon as its line has been read.
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        String name;
        while ((name = in.readLine()) != null) {
            // With a platform code as the first argument, only that platform's rules are tried. A
            // null result from parse prints as null.
            out.println(args.length > 0 ? parser.parse(name, args[0]) : parser.parse(name));
        }
    }
}
