// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): a prefix tree of strings, for membership tests.
package kd.bos.algo.util.trie;

import java.util.HashMap;
import java.util.Map;

public class TrieTree {

	private static final class Node {
		final Map<Character, Node> children = new HashMap<>();
		boolean end;
	}

	private final Node root = new Node();

	public void insert(String s) {
		Node n = root;
		for (int i = 0; i < s.length(); i++) {
			n = n.children.computeIfAbsent(s.charAt(i), c -> new Node());
		}
		n.end = true;
	}

	public boolean search(String s) {
		Node n = root;
		for (int i = 0; i < s.length() && n != null; i++) {
			n = n.children.get(s.charAt(i));
		}
		return n != null && n.end;
	}
}
