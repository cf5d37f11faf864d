/*
 * Demonstrates four library pieces in turn from a main method. A consistent-hash ring over three
 * named nodes is asked for the node of three keys. A top-N selection takes the greatest three of a
 * score list. A page object of size three is paged for its second page. A read-write lock manager
 * runs a supplier under a write lock keyed by a name and a number.
 */
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import shz.core.ToList;
import shz.core.alg.hash.NonStorageConsistentHash;
import shz.core.lock.ReadWriteLockManager;
import shz.core.model.PageInfo;

/**
 * One short use of the library: run after the build with
 * java -cp target/classes example/Example.java
 */
public class Example {

    public static void main(String[] args) {
        NonStorageConsistentHash ring = new NonStorageConsistentHash();
        ring.setNodes(new HashSet<>(Arrays.asList("node-a", "node-b", "node-c")));
        for (String key : Arrays.asList("user:1", "user:2", "order:7"))
            System.out.println(key + " -> " + ring.get(key));

        List<Integer> scores = Arrays.asList(42, 7, 99, 13, 58, 86, 21);
        System.out.println("top 3 of " + scores + ": " + ToList.topN(scores, 3, null, Integer::compare));

        PageInfo<Integer> page = PageInfo.of(1, 3);
        page.page(scores, null, i -> i, Integer::compare);
        // The list is paged again after the page number changes, so the data printed below comes
        // from the second call.
        page.setPage(2);
        page.page(scores, null, i -> i, Integer::compare);
        System.out.println("page 2 of size 3: " + page.getData() + " of " + page.getTotal() + " items");

        ReadWriteLockManager locks = new ReadWriteLockManager();
        System.out.println("under the lock for order-7: " + locks.applyWrite(() -> "written", "order", 7));
    }
}
