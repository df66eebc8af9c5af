/*
 * Declares which modules, injector interfaces and entry points belong to each level of the app's
 * Dagger component tree. Each nested BuilderModule names one subcomponent and binds that
 * subcomponent's Builder to the matching Hilt builder interface, so Hilt's component managers can
 * ask a parent for a child builder without knowing the concrete class. The chain runs SingletonC →
 * ActivityRetainedC → ActivityC → FragmentC → ViewWithFragmentC, with ServiceC under SingletonC,
 * ViewModelC under ActivityRetainedC and ViewC under ActivityC. A child can use its parent's
 * bindings, and each scope annotation gives one instance of its scoped bindings per component of
 * that level.
 */
package com.torsabex.emonote;

import com.torsabex.emonote.core.identity.IdentityStatusStoreProvider;
import com.torsabex.emonote.core.network.ApiModule;
import com.torsabex.emonote.core.network.MediaUrlEntryPoint;
import com.torsabex.emonote.core.network.NetworkModule;
import com.torsabex.emonote.core.push.PushModule;
import com.torsabex.emonote.core.push.PushRouterActivity_GeneratedInjector;
import com.torsabex.emonote.core.push.vendor.EmoHmsMessageService_GeneratedInjector;
import com.torsabex.emonote.core.push.vendor.EmoHonorMessageService_GeneratedInjector;
import com.torsabex.emonote.core.push.vendor.EmoVivoPushReceiver;
import com.torsabex.emonote.feature.diary.AuthStoreEntryPoint;
import com.torsabex.emonote.feature.diary.data.DiaryBodyDatabaseModule;
import com.torsabex.emonote.feature.mirror.MirrorVoicePlayerEntryPoint;
import com.torsabex.emonote.feature.service.AdvisorStoreProvider;
import com.torsabex.emonote.feature.service.CallOverlayService_GeneratedInjector;

import dagger.Binds;
import dagger.Component;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.scopes.ActivityScoped;
import dagger.hilt.android.scopes.FragmentScoped;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.android.scopes.ViewModelScoped;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;
import dagger.hilt.migration.DisableInstallInCheck;

import javax.inject.Singleton;

/**
 * The component hierarchy of the app: SingletonC at the root, with the retained, activity, view
 * model, fragment, view and service components below it. DaggerEmoNoteApplication_HiltComponents_SingletonC
 * implements each of them; the interfaces each one lists are the injectors and entry points that
 * the Hilt base classes and EntryPoints.get callers cast the component to.
 */
public final class EmoNoteApplication_HiltComponents {
  /**
   * Private, so no instance can be made from outside; the class only groups the nested types.
   */
  private EmoNoteApplication_HiltComponents() {
  }

  /**
   * Listing ServiceC as a subcomponent makes it a child of the component that installs this
   * module, which is SingletonC.
   */
  @Module(
      subcomponents = ServiceC.class
  )
  @DisableInstallInCheck
  abstract interface ServiceCBuilderModule {
    /**
     * Aliases ServiceComponentBuilder to ServiceC.Builder, so ServiceComponentManager gets this
     * builder from SingletonC through ServiceComponentBuilderEntryPoint.
     */
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /**
   * Installed in SingletonC, which makes ActivityRetainedC the root's second direct child.
   */
  @Module(
      subcomponents = ActivityRetainedC.class
  )
  @DisableInstallInCheck
  abstract interface ActivityRetainedCBuilderModule {
    /**
     * SingletonC hands this builder out through the retained-component builder entry point it
     * implements.
     */
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC, so each activity component is a child of the retained
   * component for that activity.
   */
  @Module(
      subcomponents = ActivityC.class
  )
  @DisableInstallInCheck
  abstract interface ActivityCBuilderModule {
    /**
     * ActivityComponentManager obtains this builder from ActivityRetainedC through
     * ActivityComponentBuilderEntryPoint.
     */
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC, not ActivityC, so view model components can reach
   * retained-scoped bindings but never activity-scoped ones.
   */
  @Module(
      subcomponents = ViewModelC.class
  )
  @DisableInstallInCheck
  abstract interface ViewModelCBuilderModule {
    /**
     * Hilt's view model factory reaches this builder through the retained component.
     */
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Installed in ActivityC, giving views held directly by an activity their own component.
   */
  @Module(
      subcomponents = ViewC.class
  )
  @DisableInstallInCheck
  abstract interface ViewCBuilderModule {
    /**
     * Requested through ViewComponentBuilderEntryPoint on ActivityC.
     */
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Installed in ActivityC, so each fragment component sees its activity's bindings.
   */
  @Module(
      subcomponents = FragmentC.class
  )
  @DisableInstallInCheck
  abstract interface FragmentCBuilderModule {
    /**
     * Requested through FragmentComponentBuilderEntryPoint on ActivityC.
     */
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Installed in FragmentC, so views inside a fragment get a component below that fragment's.
   */
  @Module(
      subcomponents = ViewWithFragmentC.class
  )
  @DisableInstallInCheck
  abstract interface ViewWithFragmentCBuilderModule {
    /**
     * Requested through ViewWithFragmentComponentBuilderEntryPoint on FragmentC.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  @Component(
      modules = {
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class,
          ApiModule.class,
          ApplicationContextModule.class,
          DiaryBodyDatabaseModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          NetworkModule.class,
          PushModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements EmoNoteApplication_GeneratedInjector,
      EmoNoteApplication.AppEntryPoint,
      IdentityStatusStoreProvider,
      MediaUrlEntryPoint,
      EmoVivoPushReceiver.PushEntryPoint,
      AuthStoreEntryPoint,
      MirrorVoicePlayerEntryPoint,
      AdvisorStoreProvider,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  /**
   * Service-level component that injects the two push message services and the call overlay
   * service; it has no modules and no child components.
   */
  @Subcomponent
  @ServiceScoped
  public abstract static class ServiceC implements EmoHmsMessageService_GeneratedInjector,
      EmoHonorMessageService_GeneratedInjector,
      CallOverlayService_GeneratedInjector,
      ServiceComponent,
      GeneratedComponent {
    /**
     * Bound to ServiceComponentBuilder by ServiceCBuilderModule; Hilt's service manager gives it
     * the service instance and builds it.
     */
    @Subcomponent.Builder
    abstract interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * Each KeyModule marks one view model class as a Hilt view model for the factory. The same 22
   * classes appear as BindsModules in ViewModelC, which supply how to create them. The lifecycle
   * and SavedStateHandle modules provide the retained lifecycle and the saved state holder that
   * Hilt_MainActivity reads.
   */
  @Subcomponent(
      modules = {
          com.torsabex.emonote.app.RootViewModel_HiltModules.KeyModule.class,
          com.torsabex.emonote.feature.archive.ArchiveViewModel_HiltModules.KeyModule.class,
          com.torsabex.emonote.feature.auth.InviteEntryViewModel_HiltModules.KeyModule.class,
          com.torsabex.emonote.feature.auth.LoginViewModel_HiltModules.KeyModule.class,
          com.torsabex.emonote.feature.diary.DiaryDetailViewModel_HiltModules.KeyModule.class,
          com.torsabex.emonote.feature.diary.DiaryHomeViewModel_HiltModules.KeyModule.class,
          com.torsabex.emonote.feature.diary.DiaryWriteViewModel_HiltModules.KeyModule.class,
          com.torsabex.emonote.feature.diary.RealNameVerificationViewModel_HiltModules.KeyModule.class,
          com.torsabex.emonote.feature.diary.SearchViewModel_HiltModules.KeyModule.class,
          com.torsabex.emonote.feature.invite.InviteViewModel_HiltModules.KeyModule.class,
          com.torsabex.emonote.feature.main.MainViewModel_HiltModules.KeyModule.class,
          com.torsabex.emonote.feature.mirror.MirrorPurchaseViewModel_HiltModules.KeyModule.class,
          com.torsabex.emonote.feature.mirror.MirrorQuotaViewModel_HiltModules.KeyModule.class,
          com.torsabex.emonote.feature.mirror.MirrorViewModel_HiltModules.KeyModule.class,
          com.torsabex.emonote.feature.onboarding.OnboardingViewModel_HiltModules.KeyModule.class,
          com.torsabex.emonote.feature.profile.AgentApplyViewModel_HiltModules.KeyModule.class,
          com.torsabex.emonote.feature.profile.ProfileViewModel_HiltModules.KeyModule.class,
          com.torsabex.emonote.feature.service.AdvisorDetailViewModel_HiltModules.KeyModule.class,
          com.torsabex.emonote.feature.service.ServiceReportsViewModel_HiltModules.KeyModule.class,
          com.torsabex.emonote.feature.service.ServiceViewModel_HiltModules.KeyModule.class,
          com.torsabex.emonote.feature.settings.AccountViewModel_HiltModules.KeyModule.class,
          com.torsabex.emonote.feature.settings.MinorProtectionSettingsViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_SavedStateHandleModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      ActivityRetainedComponent,
      GeneratedComponent {
    // One retained component per activity survives configuration changes, which is why view models
    // and the SavedStateHandleHolder hang off it, not off ActivityC.
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Injects MainActivity and PushRouterActivity. DefaultViewModelFactories' activity module and
   * entry point supply the factory that Hilt_MainActivity.getDefaultViewModelProviderFactory wraps
   * around the activity's own.
   */
  @Subcomponent(
      modules = {
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class,
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class
      }
  )
  @ActivityScoped
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      PushRouterActivity_GeneratedInjector,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      ActivityComponent,
      GeneratedComponent {
    // Built once per activity instance from that activity, including the new instance after a
    // rotation, so @ActivityScoped bindings do not outlive it.
    @Subcomponent.Builder
    abstract interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * One component per view model instance. HiltViewModelFactory reads the bindings from these
   * BindsModules through ViewModelFactoriesEntryPoint to create the requested view model.
   */
  @Subcomponent(
      modules = {
          com.torsabex.emonote.app.RootViewModel_HiltModules.BindsModule.class,
          com.torsabex.emonote.feature.archive.ArchiveViewModel_HiltModules.BindsModule.class,
          com.torsabex.emonote.feature.auth.InviteEntryViewModel_HiltModules.BindsModule.class,
          com.torsabex.emonote.feature.auth.LoginViewModel_HiltModules.BindsModule.class,
          com.torsabex.emonote.feature.diary.DiaryDetailViewModel_HiltModules.BindsModule.class,
          com.torsabex.emonote.feature.diary.DiaryHomeViewModel_HiltModules.BindsModule.class,
          com.torsabex.emonote.feature.diary.DiaryWriteViewModel_HiltModules.BindsModule.class,
          com.torsabex.emonote.feature.diary.RealNameVerificationViewModel_HiltModules.BindsModule.class,
          com.torsabex.emonote.feature.diary.SearchViewModel_HiltModules.BindsModule.class,
          com.torsabex.emonote.feature.invite.InviteViewModel_HiltModules.BindsModule.class,
          com.torsabex.emonote.feature.main.MainViewModel_HiltModules.BindsModule.class,
          com.torsabex.emonote.feature.mirror.MirrorPurchaseViewModel_HiltModules.BindsModule.class,
          com.torsabex.emonote.feature.mirror.MirrorQuotaViewModel_HiltModules.BindsModule.class,
          com.torsabex.emonote.feature.mirror.MirrorViewModel_HiltModules.BindsModule.class,
          com.torsabex.emonote.feature.onboarding.OnboardingViewModel_HiltModules.BindsModule.class,
          com.torsabex.emonote.feature.profile.AgentApplyViewModel_HiltModules.BindsModule.class,
          com.torsabex.emonote.feature.profile.ProfileViewModel_HiltModules.BindsModule.class,
          com.torsabex.emonote.feature.service.AdvisorDetailViewModel_HiltModules.BindsModule.class,
          com.torsabex.emonote.feature.service.ServiceReportsViewModel_HiltModules.BindsModule.class,
          com.torsabex.emonote.feature.service.ServiceViewModel_HiltModules.BindsModule.class,
          com.torsabex.emonote.feature.settings.AccountViewModel_HiltModules.BindsModule.class,
          com.torsabex.emonote.feature.settings.MinorProtectionSettingsViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class
      }
  )
  @ViewModelScoped
  public abstract static class ViewModelC implements HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      ViewModelComponent,
      GeneratedComponent {
    // A new ViewModelC is built for each created view model, so @ViewModelScoped bindings are
    // shared only within that one view model.
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Component for views held by an activity outside any fragment; it has no modules, no children
   * and no view injector.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewC implements ViewComponent,
      GeneratedComponent {
    /**
     * Returned from ActivityC through ViewComponentBuilderEntryPoint.
     */
    @Subcomponent.Builder
    abstract interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Supplies the fragment's view model factory through FragmentEntryPoint and parents
   * ViewWithFragmentC; no fragment injector interface is listed.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  @FragmentScoped
  public abstract static class FragmentC implements DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      FragmentComponent,
      GeneratedComponent {
    /**
     * Returned from ActivityC through FragmentComponentBuilderEntryPoint.
     */
    @Subcomponent.Builder
    abstract interface Builder extends FragmentComponentBuilder {
    }
  }

  @Subcomponent
  @ViewScoped
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    /**
     * Returned from FragmentC through ViewWithFragmentComponentBuilderEntryPoint.
     */
    @Subcomponent.Builder
    abstract interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }
}
