package fpgrowth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Mines the frequent itemsets of transactions whose items are separated by single spaces, with
 * FP-growth. An itemset is frequent when it occurs in at least support x n of the n transactions
 * given.
 */
public class FPGrowth {
    private final Map<String, Integer> frequentPatterns = new LinkedHashMap<>();
    // The tree's item order: frequent items by descending count, ties in the order first met.
    private final Map<String, Integer> rank = new HashMap<>();
    private final double minimumCount;
    private final int numOfTransactions;

    private static class Node {
        private final String item;
        private final Node parent;
        private final Map<String, Node> children = new HashMap<>();
        private int count = 0;

        private Node(String item, Node parent) {
            this.item = item;
            this.parent = parent;
        }
    }

    public FPGrowth(List<String> transactions, double support) {
        minimumCount = transactions.size() * support;

        List<List<String>> itemLists = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        for (String transaction : transactions) {
            // An item that repeats in one transaction counts once.
            itemLists.add(new ArrayList<>(new LinkedHashSet<>(Arrays.asList(transaction.split(" ")))));
            counts.add(1);
        }

        // The sort is stable, so items of equal count keep the order in which they were met.
        Map<String, Integer> itemCounts = countFrequentItems(itemLists, counts);
        itemCounts.entrySet().stream()
                .sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
                .forEach(entry -> rank.put(entry.getKey(), rank.size()));

        numOfTransactions = (int) itemLists.stream()
                .filter(items -> items.stream().anyMatch(rank::containsKey))
                .count();

        mine(buildTree(itemLists, counts, itemCounts), new ArrayList<>());
    }

    /**
     * Returns every frequent itemset, its items joined by single spaces in the tree's item order,
     * to its support count. The same mutable map is returned on every call.
     */
    public Map<String, Integer> getFrequentPatterns() {
        return frequentPatterns;
    }

    /**
     * Returns the number of transactions that went into the tree, those holding a frequent item.
     */
    public int getNumOfTransactions() {
        return numOfTransactions;
    }

    private Map<String, Integer> countFrequentItems(List<List<String>> itemLists, List<Integer> counts) {
        Map<String, Integer> itemCounts = new LinkedHashMap<>();
        for (int i = 0; i < itemLists.size(); i++) {
            for (String item : itemLists.get(i)) {
                itemCounts.merge(item, counts.get(i), Integer::sum);
            }
        }
        itemCounts.values().removeIf(count -> count < minimumCount);
        return itemCounts;
    }

    /**
     * Builds an FP-tree of the frequent items (itemCounts) of weighted item lists, and returns its
     * header table: each frequent item to the nodes that hold it.
     */
    private Map<String, List<Node>> buildTree(List<List<String>> itemLists, List<Integer> counts, Map<String, Integer> itemCounts) {
        Map<String, List<Node>> header = new LinkedHashMap<>();
        Node root = new Node(null, null);

        for (int i = 0; i < itemLists.size(); i++) {
            List<String> items = itemLists.get(i).stream()
                    .filter(itemCounts::containsKey)
                    .sorted(Comparator.comparingInt(rank::get))
                    .collect(Collectors.toList());

            Node node = root;
            for (String item : items) {
                Node child = node.children.get(item);
                if (child == null) {
                    child = new Node(item, node);
                    node.children.put(item, child);
                    header.computeIfAbsent(item, key -> new ArrayList<>()).add(child);
                }
                child.count += counts.get(i);
                node = child;
            }
        }

        return header;
    }

    /**
     * Records each item of the tree joined to the suffix as a frequent pattern, then mines the
     * conditional tree of that item's prefix paths with the longer suffix.
     */
    private void mine(Map<String, List<Node>> header, List<String> suffix) {
        for (Map.Entry<String, List<Node>> entry : header.entrySet()) {
            // Prefix paths hold only items ranked before this one, so the pattern stays in order.
            List<String> pattern = new ArrayList<>();
            pattern.add(entry.getKey());
            pattern.addAll(suffix);

            List<List<String>> prefixPaths = new ArrayList<>();
            List<Integer> counts = new ArrayList<>();
            int support = 0;
            for (Node node : entry.getValue()) {
                support += node.count;
                List<String> path = new ArrayList<>();
                for (Node parent = node.parent; parent.item != null; parent = parent.parent) {
                    path.add(parent.item);
                }
                prefixPaths.add(path);
                counts.add(node.count);
            }

            frequentPatterns.put(String.join(" ", pattern), support);
            mine(buildTree(prefixPaths, counts, countFrequentItems(prefixPaths, counts)), pattern);
        }
    }
}
