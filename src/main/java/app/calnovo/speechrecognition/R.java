package app.calnovo.speechrecognition;

public final class R {

  private R() {}
}
