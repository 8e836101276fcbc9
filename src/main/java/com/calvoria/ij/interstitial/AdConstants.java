/*
 * Holds integer codes for ad kinds and numbered positions, plus two string keys, as compile-time
 * constants grouped in nested holder classes whose private constructors block instantiation from
 * outside.
 */
package com.calvoria.ij.interstitial;

public final class AdConstants {

	/**
	 * 广告类型使用。
	 * eg：1->3,1->5,1->8
	 */
    public final class AdKinds {//广告类型
        public static final int BANNER = 1;
        public static final int INTERSTITIAL = 2;
        public static final int NATIVE = 3;
		public static final int REWARD = 4;

        private AdKinds() {
        }
    }
    public final class AdPositionIds {
    	/**
    	 * 广告类型和广告ID对应
    	 */
        private AdPositionIds() {
        }
        public final class PositionTen {
        	public static final int ID = 10;
			public static final int INDEX = 0;

			private PositionTen() {
			}
		}
        public final class PositionNine {
			public static final int ALT_ID = 2;
			public static final int ID = 9;

			private PositionNine() {
			}
		}
        public final class PositionEight {
			/**
			 * RewardAd passes the literal 8, equal to this ID, as the kind for its id and app-id
			 * lookups and its reports.
			 */
			public static final int ID = 8;//激励视频

			private PositionEight() {
			}
		}
		public final class PositionFour {
			public static final int ID = 4;
			public static final int ALT_ID = 8;

			private PositionFour() {
			}
		}
		public final class PositionThree {
			public static final int ALT_ID = 6;
			public static final int ID = 3;

			private PositionThree() {
			}
		}
		public final class PositionFive {
			/**
			 * NativePaster passes the literal 5, equal to this ID, when it looks up its position
			 * id and app id.
			 */
			public static final int ID = 5;//原生视频

			private PositionFive() {
			}
		}
		public final class PositionTwelve {
			public static final int TYPE = 1;
			public static final int ALT_ID = 11;
			public static final int ORDER = 7;
			public static final int ID = 12;

			private PositionTwelve() {
			}
		}
    }
    public static final String prefix = "gdt_tt_";
	/**
	 * NativePaster passes this key as the group argument of both ADShow lookups, while RewardAd
	 * passes its own target string there.
	 */
	public static final String groupIndex="GroupIndex";
}
