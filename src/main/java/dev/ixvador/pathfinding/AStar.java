package dev.ixvador.pathfinding;

import dev.ixvador.util.Pos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A* solver reading per-block mining costs from a chunk-snapshot
 * {@link CostProvider} rather than the live world. Nodes are foot positions
 * ({@link Pos}); edges model walking, step-up, pillaring and dropping down,
 * ceiling-aware horizontal speed, parkour sprint-jumps, mining, water (swim /
 * boat traversal) and optional block placement.
 *
 * <p>One A* instance per thread ({@link #get()}): the arrays and heap are
 * reused across calls (grow-only), and nodes are indexed by a packed
 * {@code long} key. When the node or time budget runs out the search returns
 * a <em>partial</em> result to the node closest to the target by heuristic;
 * distinguish with {@link PathResult#complete}.
 *
 * <p>Cost model: cardinal walk 2.81 (2.22 under a ceiling), diagonal 3.97334
 * (3.13908 under a ceiling), step-up 7.79 plus the cost of breaking our own
 * ceiling, edge drops 3.0 + 1.5 per block (up to 3 blocks), straight-down
 * falls 3.0 + 1.5 per block + 4 per block beyond 3, swim +4.63, boat 0.7x of
 * the base move plus 25 for boarding whenever the current node isn't already
 * a boat node, 20 per placed block, and parkour running jumps 3.16 + 2.81 per
 * block (2 or 3 blocks). Minable blocks at feet and head add their cost;
 * blocking blocks and hazard ground are impassable.
 */
public final class AStar {

    /** Max fall (blocks) the mining solver considers digging down. */
    public static final int MAX_DIG_FALL = 5;

    private static final double FALL_DAMAGE_COST = 4.0;
    private static final double SPRINT_COST = 2.81;
    private static final double CEILING_SPRINT_COST = 2.22;
    private static final double JUMP_COST = 3.16;
    private static final double STEP_UP_COST = 7.79;
    private static final double SWIM_EXTRA = 4.63;
    /** Boat travel relative to walking/swimming on the same water blocks. */
    private static final double BOAT_FACTOR = 0.7;
    /** One-time cost of getting into a boat, charged when a move enters a
     * boat node from a node that isn't one. */
    private static final double BOAT_BOARD_COST = 25.0;
    private static final double PLACE_COST = 20.0;
    private static final double DIAG_COST = 3.97334;
    private static final double DIAG_CEILING_COST = 3.13908;
    private static final double HEURISTIC_UNIT = CEILING_SPRINT_COST;

    private static final int[][] CARDINALS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final int[][] DIAGONALS = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    private static final ThreadLocal<AStar> LOCAL = ThreadLocal.withInitial(AStar::new);

    public static AStar get() {
        return LOCAL.get();
    }

    // ---- node pool (grow-only, reused per thread) ----
    private int capacity = 4096;
    private int count;
    private int[] nx = new int[capacity], ny = new int[capacity], nz = new int[capacity];
    private int[] parent = new int[capacity];
    private double[] g = new double[capacity], h = new double[capacity];
    private int[] heapIdx = new int[capacity];
    private final LongIntMap index = new LongIntMap(8192);

    // ---- binary heap keyed by f = g + h ----
    private int[] heap = new int[capacity];
    private int heapSize;

    // ---- per-search parameters ----
    private CostProvider costs;
    private int tx, ty, tz;
    private double greediness;
    private boolean allowPlacement;
    private boolean allowBoat;

    public PathResult findPath(CostProvider costs, Pos start, Pos target, int maxNodes, long maxTimeMs,
                               double greediness, boolean allowPlacement, boolean allowBoat) {
        long t0 = System.nanoTime();
        // The time budget is converted from milliseconds to nanoseconds so it can be compared with
        // System.nanoTime().
        long deadline = t0 + maxTimeMs * 1_000_000L;
        this.costs = costs;
        this.tx = target.x();
        this.ty = target.y();
        this.tz = target.z();
        this.greediness = greediness;
        this.allowPlacement = allowPlacement;
        this.allowBoat = allowBoat;

        count = 0;
        heapSize = 0;
        index.clear();

        int startNode = newNode(start.x(), start.y(), start.z(), -1, 0, heuristic(start.x(), start.y(), start.z()));
        heapInsert(startNode);

        // best is the fallback for a partial result. It is chosen by heuristic alone, so with
        // greediness 0 every h is 0 and best stays the start node.
        int best = startNode;
        int iterations = 0;
        // iterations counts popped nodes, not created ones, so maxNodes limits expansions and the
        // pool can grow well beyond it.
        while (heapSize > 0 && iterations < maxNodes) {
            // Check the clock only every 64 iterations.
            if ((iterations & 63) == 0 && System.nanoTime() > deadline) break;
            int cur = heapPop();
            iterations++;
            if (h[cur] < h[best]) best = cur;

            int cx = nx[cur], cy = ny[cur], cz = nz[cur];
            // The goal counts as reached anywhere in the 3x3x3 box around the target, so a
            // complete path may end next to the target rather than on it.
            if (Math.abs(cx - tx) <= 1 && Math.abs(cy - ty) <= 1 && Math.abs(cz - tz) <= 1) {
                return reconstruct(cur, true, iterations, t0);
            }

            // The block two above the feet is the one directly over the head.
            boolean ceilingHere = CostProvider.isSolid(costs.cost(cx, cy + 2, cz));

            for (int[] d : CARDINALS) {
                int x = cx + d[0], z = cz + d[1];
                // The open-overhead cost applies only when both the current and the destination
                // columns are open; otherwise the ceiling cost is used.
                boolean freeOverhead = !ceilingHere && !CostProvider.isSolid(costs.cost(x, cy + 2, z));
                double horiz = freeOverhead ? SPRINT_COST : CEILING_SPRINT_COST;

                // Flat walk.
                expand(cur, x, cy, z, horiz);
                // Step up, breaking our own ceiling if needed.
                expandStepUp(cur, x, z, ceilingHere);

                // Drop: walk off the edge and land up to 3 blocks below.
                for (int drop = 1; drop <= 3; drop++) {
                    // Drops are tried shortest first. An obstructed column also rules out every
                    // deeper drop.
                    if (!dropColumnClear(x, cy, z, drop)) break;
                    // canPlace is false, so a drop never lands where a block would have to be
                    // placed. A 3-block drop costs 3.0 + 4.5 = 7.5.
                    expand(cur, x, cy - drop, z, 3.0 + 1.5 * drop, false);
                }

                // Parkour: sprint-jump over a gap, only from solid ground.
                if (CostProvider.isSolid(costs.cost(cx, cy - 1, cz))) {
                    tryParkour(cur, d);
                }
            }

            // Straight up.
            expand(cur, cx, cy + 1, cz, STEP_UP_COST);
            // Straight down.
            expandDown(cur);

            // Diagonals: only if at least one of the two side columns is open.
            for (int[] d : DIAGONALS) {
                int x = cx + d[0], z = cz + d[1];
                if (!diagonalCornersPassable(cx, cy, cz, x, z)) continue;
                boolean freeOverhead = !ceilingHere && !CostProvider.isSolid(costs.cost(x, cy + 2, z));
                expand(cur, x, cy, z, freeOverhead ? DIAG_COST : DIAG_CEILING_COST);
            }
        }

        return reconstruct(best, false, iterations, t0);
    }

    /** Passing diagonally to (x,z) requires at least one of the two
     * axis-adjacent columns to be non-solid at both feet and head height. */
    private boolean diagonalCornersPassable(int cx, int cy, int cz, int x, int z) {
        boolean side1 = !CostProvider.isSolid(costs.cost(x, cy, cz)) && !CostProvider.isSolid(costs.cost(x, cy + 1, cz));
        boolean side2 = !CostProvider.isSolid(costs.cost(cx, cy, z)) && !CostProvider.isSolid(costs.cost(cx, cy + 1, z));
        return side1 || side2;
    }

    /** Step up: either our headroom is clear, or our overhead block is
     * minable and its cost is added to the move. */
    private void expandStepUp(int cur, int x, int z, boolean ceilingHere) {
        int cy = ny[cur];
        double extra = 0.0;
        if (ceilingHere) {
            byte ceiling = costs.cost(nx[cur], cy + 2, nz[cur]);
            if (!CostProvider.isMinable(ceiling)) return;
            extra = ceiling;
        }
        expand(cur, x, cy + 1, z, STEP_UP_COST + extra);
    }

    /** Every block of the column from cy+1 down to cy-drop+2 must be neither
     * solid nor a hazard. */
    private boolean dropColumnClear(int x, int cy, int z, int drop) {
        for (int y = cy + 1; y > cy - drop + 1; y--) {
            byte c = costs.cost(x, y, z);
            // AVOID marks a hazard. The landing's own feet and head are checked later by expand.
            if (CostProvider.isSolid(c) || c == CostProvider.AVOID) return false;
        }
        return true;
    }

    /** Try sprint-jump landings 2..3 blocks out in direction d. */
    private void tryParkour(int cur, int[] d) {
        int cx = nx[cur], cy = ny[cur], cz = nz[cur];
        if (CostProvider.isSolid(costs.cost(cx, cy + 2, cz))) return; // no running jump under a ceiling
        for (int dist = 2; dist <= 3; dist++) {
            int px = cx + d[0] * dist, pz = cz + d[1] * dist;
            // A landing 2 blocks out costs 2.81 * 2 + 3.16 = 8.78; one 3 blocks out costs 11.59.
            if (!CostProvider.isSolid(costs.cost(px, cy - 1, pz))) continue; // need solid landing ground
            // Feet and head must cost exactly 0, so water and minable blocks also block a jump.
            // Only the block above the head needs to be non-solid.
            if (costs.cost(px, cy, pz) != CostProvider.AIR || costs.cost(px, cy + 1, pz) != CostProvider.AIR
                    || CostProvider.isSolid(costs.cost(px, cy + 2, pz))) continue; // landing obstructed
            boolean clear = true;
            for (int i = 1; i < dist; i++) {
                int mx = cx + d[0] * i, mz = cz + d[1] * i;
                if (costs.cost(mx, cy, mz) != CostProvider.AIR || costs.cost(mx, cy + 1, mz) != CostProvider.AIR
                        || CostProvider.isSolid(costs.cost(mx, cy + 2, mz))) { clear = false; break; }
            }
            // submit bypasses expand, so parkour moves never carry mining, swimming, boat or
            // placement costs.
            if (clear) submit(cur, px, cy, pz, SPRINT_COST * dist + JUMP_COST);
        }
    }

    /** Straight down: in water just sink one block; otherwise dig through a
     * minable floor (or, from the start node, drop through air) and fall to
     * the first floor within {@link #MAX_DIG_FALL}. */
    private void expandDown(int cur) {
        int cx = nx[cur], cy = ny[cur], cz = nz[cur];
        byte floor = costs.cost(cx, cy - 1, cz);
        // Sinking uses canPlace false, but expand still adds the swim or boat cost.
        if (floor == CostProvider.WATER || costs.cost(cx, cy, cz) == CostProvider.WATER) {
            expand(cur, cx, cy - 1, cz, 3.0, false);
            return;
        }
        boolean dig = CostProvider.isMinable(floor);
        // Without a minable floor, falling through air is only allowed from the start node (parent
        // -1).
        if (!dig && !(floor == CostProvider.AIR && parent[cur] < 0)) return;
        for (int land = cy - 1; land >= cy - MAX_DIG_FALL; land--) {
            // At cy-1 the floor block is being dug out or is already air, so it counts as free
            // here.
            byte feet = land == cy - 1 ? CostProvider.AIR : costs.cost(cx, land, cz);
            if (CostProvider.isSolid(feet) || feet == CostProvider.AVOID) return;
            if (feet == CostProvider.WATER || CostProvider.isSolid(costs.cost(cx, land - 1, cz))) {
                if (land == cy - 1) {
                    expand(cur, cx, land, cz, 3.0, false);
                } else {
                    int fall = cy - land; // 2..MAX_DIG_FALL
                    // A 5-block fall costs 3 + 7.5 + 4 * 2 = 18.5.
                    double cost = 3.0 + 1.5 * fall + FALL_DAMAGE_COST * Math.max(0, fall - 3);
                    // For landings at cy-1 or cy-2, the floor block is the feet or head of the
                    // landing node, and expand already charges it. Only deeper landings add it
                    // here, matching the y < ny[p] - 2 rule in reconstruct.
                    if (dig && land < cy - 2) cost += floor;
                    expand(cur, cx, land, cz, cost, false);
                }
                // Only the first landing below is offered.
                return;
            }
        }
    }

    private void expand(int cur, int x, int y, int z, double baseCost) {
        expand(cur, x, y, z, baseCost, true);
    }

    /** Submits a move to (x,y,z) if feet and head are passable and the ground
     * isn't a hazard, adding mining, swimming, boat and placement costs. */
    private void expand(int cur, int x, int y, int z, double baseCost, boolean canPlace) {
        byte feet = costs.cost(x, y, z);
        byte head = costs.cost(x, y + 1, z);
        byte ground = costs.cost(x, y - 1, z);
        // AVOID ground is a hazard. Air or water ground is handled by the placement rule below.
        if (CostProvider.isBlocking(feet) || CostProvider.isBlocking(head) || ground == CostProvider.AVOID) return;

        double cost = baseCost;
        if (CostProvider.isMinable(feet)) cost += feet;
        if (CostProvider.isMinable(head)) cost += head;
        boolean swimming = feet == CostProvider.WATER || head == CostProvider.WATER;
        if (swimming && allowBoat && isBoatNode(x, y, z)) {
            // Boat ride: cheaper travel, plus boarding cost when not already
            // on a boat node.
            cost = baseCost * BOAT_FACTOR;
            if (!isBoatNode(nx[cur], ny[cur], nz[cur])) cost += BOAT_BOARD_COST;
        } else if (swimming) {
            cost += SWIM_EXTRA;
        }
        // Swimming nodes never need a placed block, even when there is water or air below.
        if (!swimming && (ground == CostProvider.AIR || ground == CostProvider.WATER)) {
            // Nothing to stand on: a block must be placed, if allowed and
            // this call site permits it.
            if (!(allowPlacement && canPlace)) return;
            cost += PLACE_COST;
            // Diagonal move with no solid ground in either side column needs
            // an extra block.
            int dx = Math.abs(x - nx[cur]), dz = Math.abs(z - nz[cur]);
            if (dx == 1 && dz == 1) {
                boolean s1 = CostProvider.isSolid(costs.cost(nx[cur], y - 1, z));
                boolean s2 = CostProvider.isSolid(costs.cost(x, y - 1, nz[cur]));
                if (!s1 && !s2) cost += PLACE_COST;
            }
        }
        submit(cur, x, y, z, cost);
    }

    /** Water at feet with air above, and room for a boat around it. */
    private boolean isBoatNode(int x, int y, int z) {
        return costs.cost(x, y, z) == CostProvider.WATER
                && costs.cost(x, y + 1, z) == CostProvider.AIR
                && boatFits(x, y, z);
    }

    /** Water on all four cardinal sides at the same level. */
    private boolean boatFits(int x, int y, int z) {
        for (int[] d : CARDINALS) {
            if (costs.cost(x + d[0], y, z + d[1]) != CostProvider.WATER) return false;
        }
        return true;
    }

    private void submit(int cur, int x, int y, int z, double moveCost) {
        long key = Pos.pack(x, y, z);
        double tentativeG = g[cur] + moveCost;
        int existing = index.get(key);
        if (existing >= 0) {
            // Equal cost never replaces the existing parent, so the first path found wins ties.
            if (g[existing] <= tentativeG) return;
            // Improve in place: re-point parent and move or re-add the heap
            // slot. f only decreases here, which heapUp handles.
            g[existing] = tentativeG;
            parent[existing] = cur;
            if (heapIdx[existing] >= 0) heapUp(heapIdx[existing]);
            else heapInsert(existing);
            return;
        }
        int n = newNode(x, y, z, cur, tentativeG, heuristic(x, y, z));
        heapInsert(n);
    }

    private double heuristic(int x, int y, int z) {
        // This is Manhattan distance times 2.22 times greediness. For offsets 3, 1, 2 at
        // greediness 1 it gives 6 * 2.22 = 13.32.
        return (Math.abs(x - tx) + Math.abs(y - ty) + Math.abs(z - tz)) * HEURISTIC_UNIT * greediness;
    }

    private int newNode(int x, int y, int z, int par, double gg, double hh) {
        if (count == capacity) grow();
        int n = count++;
        nx[n] = x; ny[n] = y; nz[n] = z;
        parent[n] = par;
        g[n] = gg; h[n] = hh;
        // -1 means the node is not in the heap.
        heapIdx[n] = -1;
        index.put(Pos.pack(x, y, z), n);
        return n;
    }

    /**
     * All per-node arrays, including the heap, must stay the same length. LongIntMap grows on its
     * own.
     */
    private void grow() {
        capacity *= 2;
        nx = Arrays.copyOf(nx, capacity); ny = Arrays.copyOf(ny, capacity); nz = Arrays.copyOf(nz, capacity);
        parent = Arrays.copyOf(parent, capacity);
        g = Arrays.copyOf(g, capacity); h = Arrays.copyOf(h, capacity);
        heapIdx = Arrays.copyOf(heapIdx, capacity);
        heap = Arrays.copyOf(heap, capacity);
    }

    private PathResult reconstruct(int goal, boolean complete, int iterations, long t0) {
        List<Pos> path = new ArrayList<>();
        Set<Pos> toMine = new LinkedHashSet<>();
        Set<Pos> toPlace = new LinkedHashSet<>();
        int cur = goal;
        // The walk follows parents from the goal back to the start node, whose parent is -1. Costs
        // are read again from the same CostProvider.
        while (cur >= 0) {
            int x = nx[cur], y = ny[cur], z = nz[cur];
            Pos pos = new Pos(x, y, z);
            // The mine and place sets keep goal-to-start insertion order. Only the path is
            // reversed.
            path.add(pos);
            byte feet = costs.cost(x, y, z);
            byte head = costs.cost(x, y + 1, z);
            byte ground = costs.cost(x, y - 1, z);
            if (CostProvider.isMinable(feet)) toMine.add(pos);
            if (CostProvider.isMinable(head)) toMine.add(pos.above());
            // Moving up from the parent: its ceiling block must be broken.
            int p = parent[cur];
            if (p >= 0 && y > ny[p] && CostProvider.isMinable(costs.cost(nx[p], ny[p] + 2, nz[p]))) {
                toMine.add(new Pos(nx[p], ny[p] + 2, nz[p]));
            }
            // Digging straight down more than two blocks: the parent's floor
            // block must be broken.
            if (p >= 0 && x == nx[p] && z == nz[p] && y < ny[p] - 2 && CostProvider.isMinable(costs.cost(x, ny[p] - 1, z))) {
                toMine.add(new Pos(x, ny[p] - 1, z));
            }
            // Blocks to place under nodes without ground, plus a side block
            // for diagonal moves with no solid ground in either side column.
            boolean swimming = feet == CostProvider.WATER || head == CostProvider.WATER;
            // canPlace is not rechecked here, because moves made with canPlace false were already
            // rejected when ground was missing.
            if (allowPlacement && p >= 0 && !swimming && (ground == CostProvider.AIR || ground == CostProvider.WATER)) {
                if (p >= 0 && Math.abs(x - nx[p]) == 1 && Math.abs(z - nz[p]) == 1) {
                    boolean s1 = CostProvider.isSolid(costs.cost(nx[p], y - 1, z));
                    boolean s2 = CostProvider.isSolid(costs.cost(x, y - 1, nz[p]));
                    // The side block goes under the parent's x and the node's z, the first corner
                    // column tested in expand.
                    if (!s1 && !s2) toPlace.add(new Pos(nx[p], y - 1, z));
                }
                toPlace.add(pos.below());
            }
            cur = p;
        }
        Collections.reverse(path);
        long ms = (System.nanoTime() - t0) / 1_000_000;
        return new PathResult(path, toMine, toPlace, complete, iterations, ms);
    }

    // ---- indexed binary min-heap on f ----

    private double f(int n) {
        return g[n] + h[n];
    }

    private void heapInsert(int n) {
        heap[heapSize] = n;
        heapIdx[n] = heapSize;
        heapSize++;
        heapUp(heapSize - 1);
    }

    private int heapPop() {
        int top = heap[0];
        // A popped node gets heapIdx -1, which submit reads as closed.
        heapIdx[top] = -1;
        heapSize--;
        if (heapSize > 0) {
            int last = heap[heapSize];
            heap[0] = last;
            heapIdx[last] = 0;
            heapDown(0);
        }
        return top;
    }

    private void heapUp(int i) {
        int n = heap[i];
        double fn = f(n);
        while (i > 0) {
            int p = (i - 1) >>> 1;
            int pn = heap[p];
            if (f(pn) <= fn) break;
            heap[i] = pn;
            heapIdx[pn] = i;
            i = p;
        }
        heap[i] = n;
        heapIdx[n] = i;
    }

    private void heapDown(int i) {
        int n = heap[i];
        double fn = f(n);
        while (true) {
            int l = 2 * i + 1;
            if (l >= heapSize) break;
            int r = l + 1;
            // On equal f the left child is chosen.
            int c = r < heapSize && f(heap[r]) < f(heap[l]) ? r : l;
            int cn = heap[c];
            // Using >= stops on ties, so equal-f nodes are not swapped needlessly.
            if (f(cn) >= fn) break;
            heap[i] = cn;
            heapIdx[cn] = i;
            i = c;
        }
        heap[i] = n;
        heapIdx[n] = i;
    }

    /** Minimal open-addressed long→int map with linear probing. */
    static final class LongIntMap {
        private long[] keys;
        private int[] values;
        private boolean[] used;
        private int size;
        private int mask;

        LongIntMap(int cap) {
            // Rounds up to a power of two at least 16, so mask can replace a modulo. For example,
            // 100 becomes highestOneBit(199) = 128.
            int c = Integer.highestOneBit(Math.max(16, cap) * 2 - 1);
            keys = new long[c];
            values = new int[c];
            used = new boolean[c];
            mask = c - 1;
        }

        /**
         * Only the used flags are reset. The stale keys and values become unreachable.
         */
        void clear() {
            if (size > 0) {
                Arrays.fill(used, false);
                size = 0;
            }
        }

        private static int mix(long k) {
            // Multiplying and folding the high bits down mixes the packed coordinates into the low
            // bits that mask keeps.
            long h = k * 0x9E3779B97F4A7C15L;
            return (int) (h ^ (h >>> 32));
        }

        /** @return node index, or -1 */
        int get(long k) {
            int i = mix(k) & mask;
            while (used[i]) {
                if (keys[i] == k) return values[i];
                i = (i + 1) & mask;
            }
            return -1;
        }

        void put(long k, int v) {
            // The load factor stays at or below one half, so probing always finds a free slot.
            // There is no removal, so probe chains are never broken.
            if ((size + 1) * 2 > keys.length) rehash();
            int i = mix(k) & mask;
            while (used[i]) {
                if (keys[i] == k) { values[i] = v; return; }
                i = (i + 1) & mask;
            }
            used[i] = true;
            keys[i] = k;
            values[i] = v;
            size++;
        }

        private void rehash() {
            long[] ok = keys;
            int[] ov = values;
            boolean[] ou = used;
            int c = ok.length * 2;
            keys = new long[c];
            values = new int[c];
            used = new boolean[c];
            mask = c - 1;
            // size is reset because put counts each entry again as it is reinserted. The doubled
            // table cannot trigger another rehash during that.
            size = 0;
            for (int i = 0; i < ok.length; i++) {
                if (ou[i]) put(ok[i], ov[i]);
            }
        }
    }
}
