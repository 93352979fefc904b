package unnamed;

// resource paths of the UI pictures, index = id (3, 6 and 7 are used by nothing)
public final class UiImages {
	public static final String[] files = {
		"/ui/title.png",
		"/ui/menu.png",
		"/ui/splash3.png",
		null,
		"/ui/hud.png",
		"/ui/splash1.png",
		null,
		null,
		"/ui/keys.png",
		"/ui/splash2.png"
	};
}
