// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): base of hash tables; MemHashTable keeps the rows in a map.
package kd.bos.algo.dataset.hashjoin;

import kd.bos.algo.HashTable;

public abstract class AbstractHashTable implements HashTable {
}
