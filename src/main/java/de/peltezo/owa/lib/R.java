package de.peltezo.owa.lib;

public final class R {
	public static final class layout {
		public static final int invitation_dialog = 0x7f070006;
	}

	public static final class style {
		public static final int invitationDialogTheme = 0x7f0a0001;
	}

	public static final class string {
		public static final int no_connection = 0x7f090023;
		public static final int slow_connection = 0x7f090024;
	}

	public static final class id {
		public static final int agofLogo = 0x7f0500a0;
		public static final int buttonContainerLayout = 0x7f0500a2;
		public static final int doNotParticipateButton = 0x7f0500a7;
		public static final int invitationText = 0x7f0500ad;
		public static final int invitationTitle = 0x7f0500ae;
		public static final int participateButton = 0x7f0500b5;
		public static final int scrollingContent = 0x7f0500b8;
	}

	public static final class drawable {
		public static final int btn_donotparticipate = 0x7f040007;
		public static final int btn_donotparticipate_pressed = 0x7f040008;
		public static final int btn_participate = 0x7f040009;
		public static final int btn_participate_pressed = 0x7f04000a;
		public static final int button_donotparticipate_selector = 0x7f040025;
		public static final int button_participate_selector = 0x7f040026;
		public static final int logo = 0x7f040072;
		public static final int round_dialog = 0x7f040088;
	}
}
