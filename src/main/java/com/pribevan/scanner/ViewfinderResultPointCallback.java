package com.pribevan.scanner;

final class ViewfinderResultPointCallback implements c.a.b.r {

  private final ViewfinderView viewfinderView;

  ViewfinderResultPointCallback(ViewfinderView viewfinderView) {
    this.viewfinderView = viewfinderView;
  }

  @Override
  public void a(c.a.b.q point) {
    viewfinderView.addPossibleResultPoint(point);
  }

}
