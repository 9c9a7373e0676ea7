/*
 * Compares two text files line by line by turning each line into its String hash code and
 * measuring an edit distance between the resulting int arrays. The file-level get_lvd and
 * get_lvd_onp each read the first file whole, then read at most as many lines from the second, and
 * hand both arrays to the matching array method; they return -1 when a read fails. get_lvd counts
 * insertions, deletions and substitutions with a two-row table. get_lvd_onp uses the O(NP)
 * diagonal search, which counts only insertions and deletions, so one changed line costs 1 in the
 * first and 2 in the second.
 */
package mhe.mhenv_ymo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

public class Levenshtein {
	// Onp(NP)

	static int snake(int k, int y, int[] Aa, int[] Bb) {
		int x = y - k;
		while (x < Aa.length && y < Bb.length && Aa[x] == Bb[y]) {
			x++;
			y++;
		}
		return y;
	}

	static int get_lvd_onp(int[] Aa, int[] Bb) {
		int[] Ap;
		int[] Bp;

		// Swaps so Ap is never longer than Bp, which keeps k non-negative.
		if (Aa.length > Bb.length) {
			Ap = Bb;
			Bp = Aa;
		} else {
			Ap = Aa;
			Bp = Bb;
		}

		// Delta shifts diagonal numbers into array indices; the lowest index read, i - 1 + Delta
		// with i = -p, stays at 0 or above because the search ends by the pass where p equals
		// Ap.length.
		int Delta = Ap.length + 1;
		int k = Bp.length - Ap.length;
		int offset = (Ap.length > Bp.length ? Ap.length : Bp.length) * 2 + 1000;

		// fp[d] holds the furthest y reached on diagonal d; -1 marks an untouched diagonal, so
		// max(fp[d-1]+1, fp[d+1]) starts it at y 0.
		int[] fp = new int[offset];
		for (int i = 0; i < offset; i++) {
			fp[i] = -1;
		}
		int p = 0;

		// Example {1,2,3} vs {1,4,3}: k is 0; pass p 0 leaves diagonal 0 at y 1, pass p 1 reaches
		// y 3, the length, so the result is 0 + 1*2 = 2.
		while (fp[k + Delta] != Bp.length) {
			for (int i = -p; i < k; i++) {
				fp[i + Delta] = snake(i, Math.max(fp[i - 1 + Delta] + 1,
						fp[i + 1 + Delta]), Ap, Bp);
			}
			for (int i = k + p; i > k; i--) {
				fp[i + Delta] = snake(i, Math.max(fp[i - 1 + Delta] + 1,
						fp[i + 1 + Delta]), Ap, Bp);
			}
			fp[k + Delta] = snake(k,
					Math.max(fp[k - 1 + Delta] + 1, fp[k + 1 + Delta]), Ap, Bp);

			p++;
		}

		// p was incremented once more after the final pass, hence p - 1.
		return k + (p - 1) * 2;
	}

	/**
	 * Returns the distance as a float, or -1 when either read fails or an error is caught; the
	 * printed ratio divides by the first file's line count.
	 */
	static float get_lvd_onp(String file1, String file2) {
		System.out.println("file comp " + file1 + " " + file2);
		try {
			int[] arr1 = get_file_array(file1, -1);
			if (arr1 == null) {
				return -1;
			}
			// Limiting the second file to the first file's line count means its extra lines are
			// ignored in both comparisons.
			int[] arr2 = get_file_array(file2, arr1.length);
			if (arr2 == null) {
				return -1;
			}
			float ans = get_lvd_onp(arr1, arr2);
			System.out.println("file distance:" + ans + " len:" + arr1.length + " " + arr2.length);
			System.out.println("file p:" + ans/arr1.length);
			return ans;
			} catch (OutOfMemoryError e) {
				System.gc();
				System.out.println("get_lvd out of memory error");
				e.printStackTrace();

			} catch (Exception e) {
				System.out.println("get_lvd exception error");
				e.printStackTrace();
			}
			return -1;

	}

	/**
	 * Keeps only the previous and current rows, so memory grows with rhs alone; dist[a] is the
	 * distance between the first b elements of lhs and the first a of rhs. Example {1,2} vs {1,3}:
	 * the last row ends at 1, one substitution.
	 */
	static int get_lvd(int[] lhs, int[] rhs) {

		int cost = 0;
		if (lhs.length == 0 && rhs.length == 0) {
			return 0;
		} else if (lhs.length == 0) {
			return rhs.length;
		} else if (rhs.length == 0) {
				return lhs.length;
			} else {
			int[] pre_dist = new int[rhs.length + 1];
			int[] dist = new int[rhs.length + 1];
			for (int i = 0; i <= rhs.length; i++) {
				dist[i] = i;
			}
			for (int b = 1; b <= lhs.length; b++) {
				// keep the previous row
				for (int a = 0; a <= rhs.length; a++){
					pre_dist[a] = dist[a];
				}

				dist[0] = b;
				for (int a = 1; a <= rhs.length; a++) {
					cost = (lhs[b - 1] == rhs[a - 1] ? 0 : 1);
					int sub = pre_dist[a - 1] + cost;

					int del = pre_dist[a] + 1;
					int add = dist[a - 1] + 1;
					// del is reused as the running minimum of insertion, deletion and
					// substitution.
					if (add < del) {
						del = add;
					}
					if (sub < del) {
						del = sub;
					}
					dist[a] = del;
				}
			}
			return dist[rhs.length];
		}
	}

	/**
	 * Returns one hash per line, so different lines with equal hashes compare as equal; a negative
	 * size reads every line, otherwise reading stops after size lines, and any exception gives
	 * null.
	 */
	static int[] get_file_array(String a, int size) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		try {
			File txtFile = new File(a);
			BufferedReader fr = new BufferedReader(new FileReader(txtFile));
			String line = "";
			int cnt = 0;
			while ((line = fr.readLine()) != null) {
				if (size >= 0 && cnt >= size) {
					break;
				}
				list.add(line.hashCode());
				cnt++;
			}
			fr.close();
			int[] ar2 = new int[list.size()];
			for (int i = 0; i < list.size(); i++) {
				ar2[i] = list.get(i);
			}
			return ar2;
		} catch (Exception e) {
			System.out.println("get_file_array error");
			e.printStackTrace();
		}
		return null;
	}

	static int get_lvd(String file1, String file2) {
		System.out.println("file comp " + file1 + " " + file2);
		try {

			int[] arr1 = get_file_array(file1, -1);
			if (arr1 == null) {
				return -1;
			}
			int[] arr2 = get_file_array(file2, arr1.length);
			if (arr2 == null) {
				return -1;
			}
			System.out.println("array size " + arr1.length + "x" + arr2.length);
			int ans = get_lvd(arr1, arr2);
			System.out.println("file distance:" + ans);
			return ans;
		} catch (OutOfMemoryError e) {
			System.gc();
			System.out.println("get_lvd out of memory error");
			e.printStackTrace();

		}
		return -1;

	}

}
