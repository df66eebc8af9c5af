/*
 * Builds and holds the application's whole object graph. SingletonCImpl keeps one instance of each
 * shared service: the HTTP client, Json, token and auth stores, repositories, push, call and media
 * players. Nested builders create shorter-lived child components for retained activity state,
 * activities, fragments, views, services and ViewModels, and each builder needs its Android object
 * before build(). Every child keeps references to its parents and reads singletons from them, so
 * all ViewModels and injected activities or services see the same shared instances. Objects come
 * from SwitchingProvider.get(), which picks a constructor or factory by integer id, so nothing is
 * built until it is first requested.
 */
package com.torsabex.emonote;

import android.app.Activity;
import android.app.Service;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.torsabex.emonote.app.RootViewModel;
import com.torsabex.emonote.app.RootViewModel_HiltModules;
import com.torsabex.emonote.core.auth.AuthStore;
import com.torsabex.emonote.core.events.AppEventsWsClient;
import com.torsabex.emonote.core.identity.IdentityApi;
import com.torsabex.emonote.core.identity.IdentityRepository;
import com.torsabex.emonote.core.identity.IdentityStatusStore;
import com.torsabex.emonote.core.identity.MinorProtectionApi;
import com.torsabex.emonote.core.identity.MinorProtectionRepository;
import com.torsabex.emonote.core.network.AccessTokenRefresher;
import com.torsabex.emonote.core.network.ApiModule_ProvideAgentApiFactory;
import com.torsabex.emonote.core.network.ApiModule_ProvideAuthApiFactory;
import com.torsabex.emonote.core.network.ApiModule_ProvideCosApiFactory;
import com.torsabex.emonote.core.network.ApiModule_ProvideCsApiFactory;
import com.torsabex.emonote.core.network.ApiModule_ProvideDiaryApiFactory;
import com.torsabex.emonote.core.network.ApiModule_ProvideIdentityApiFactory;
import com.torsabex.emonote.core.network.ApiModule_ProvideInviteApiFactory;
import com.torsabex.emonote.core.network.ApiModule_ProvideMembershipApiFactory;
import com.torsabex.emonote.core.network.ApiModule_ProvideMinorProtectionApiFactory;
import com.torsabex.emonote.core.network.ApiModule_ProvideMusicApiFactory;
import com.torsabex.emonote.core.network.ApiModule_ProvidePaymentApiFactory;
import com.torsabex.emonote.core.network.ApiModule_ProvideProfileApiFactory;
import com.torsabex.emonote.core.network.ApiModule_ProvidePushApiFactory;
import com.torsabex.emonote.core.network.ApiModule_ProvideUploadApiFactory;
import com.torsabex.emonote.core.network.AuthInterceptor;
import com.torsabex.emonote.core.network.CosApi;
import com.torsabex.emonote.core.network.MediaUrl;
import com.torsabex.emonote.core.network.NetworkModule_ProvideJsonFactory;
import com.torsabex.emonote.core.network.NetworkModule_ProvideOkHttpFactory;
import com.torsabex.emonote.core.network.NetworkModule_ProvideRetrofitFactory;
import com.torsabex.emonote.core.network.NetworkMonitor;
import com.torsabex.emonote.core.network.TokenRefreshInterceptor;
import com.torsabex.emonote.core.network.UploadApi;
import com.torsabex.emonote.core.network.UploadRepository;
import com.torsabex.emonote.core.payment.PaymentApi;
import com.torsabex.emonote.core.payment.PaymentRepository;
import com.torsabex.emonote.core.push.PushApiService;
import com.torsabex.emonote.core.push.PushChannelProvider;
import com.torsabex.emonote.core.push.PushChannelRegistry;
import com.torsabex.emonote.core.push.PushManager;
import com.torsabex.emonote.core.push.PushRouterActivity;
import com.torsabex.emonote.core.push.PushRouterActivity_MembersInjector;
import com.torsabex.emonote.core.push.VivoLauncherBadge;
import com.torsabex.emonote.core.push.vendor.EmoHmsMessageService;
import com.torsabex.emonote.core.push.vendor.EmoHmsMessageService_MembersInjector;
import com.torsabex.emonote.core.push.vendor.EmoHonorMessageService;
import com.torsabex.emonote.core.push.vendor.EmoHonorMessageService_MembersInjector;
import com.torsabex.emonote.core.push.vendor.HonorPushChannelProvider;
import com.torsabex.emonote.core.push.vendor.HuaweiPushChannelProvider;
import com.torsabex.emonote.core.push.vendor.OppoPushChannelProvider;
import com.torsabex.emonote.core.push.vendor.VivoPushChannelProvider;
import com.torsabex.emonote.core.storage.LocalCache;
import com.torsabex.emonote.core.storage.TokenStore;
import com.torsabex.emonote.feature.archive.ArchiveViewModel;
import com.torsabex.emonote.feature.archive.ArchiveViewModel_HiltModules;
import com.torsabex.emonote.feature.auth.InviteEntryViewModel;
import com.torsabex.emonote.feature.auth.InviteEntryViewModel_HiltModules;
import com.torsabex.emonote.feature.auth.LoginViewModel;
import com.torsabex.emonote.feature.auth.LoginViewModel_HiltModules;
import com.torsabex.emonote.feature.auth.data.AuthApi;
import com.torsabex.emonote.feature.auth.data.AuthRepository;
import com.torsabex.emonote.feature.common.ActionGuideBadge;
import com.torsabex.emonote.feature.common.BGMPlayer;
import com.torsabex.emonote.feature.common.MusicApi;
import com.torsabex.emonote.feature.diary.DiaryDetailViewModel;
import com.torsabex.emonote.feature.diary.DiaryDetailViewModel_HiltModules;
import com.torsabex.emonote.feature.diary.DiaryHomeViewModel;
import com.torsabex.emonote.feature.diary.DiaryHomeViewModel_HiltModules;
import com.torsabex.emonote.feature.diary.DiaryWriteViewModel;
import com.torsabex.emonote.feature.diary.DiaryWriteViewModel_HiltModules;
import com.torsabex.emonote.feature.diary.MirrorSemanticService;
import com.torsabex.emonote.feature.diary.RealNameVerificationViewModel;
import com.torsabex.emonote.feature.diary.RealNameVerificationViewModel_HiltModules;
import com.torsabex.emonote.feature.diary.SearchViewModel;
import com.torsabex.emonote.feature.diary.SearchViewModel_HiltModules;
import com.torsabex.emonote.feature.diary.data.DiaryApi;
import com.torsabex.emonote.feature.diary.data.DiaryBodyDao;
import com.torsabex.emonote.feature.diary.data.DiaryBodyDatabase;
import com.torsabex.emonote.feature.diary.data.DiaryBodyDatabaseModule_ProvideDiaryBodyDaoFactory;
import com.torsabex.emonote.feature.diary.data.DiaryBodyDatabaseModule_ProvideDiaryBodyDatabaseFactory;
import com.torsabex.emonote.feature.diary.data.DiaryBodyStore;
import com.torsabex.emonote.feature.diary.data.DiaryBodySyncer;
import com.torsabex.emonote.feature.diary.data.DiaryCacheStore;
import com.torsabex.emonote.feature.diary.data.DiaryCreateStore;
import com.torsabex.emonote.feature.diary.data.DiaryRepository;
import com.torsabex.emonote.feature.invite.InviteViewModel;
import com.torsabex.emonote.feature.invite.InviteViewModel_HiltModules;
import com.torsabex.emonote.feature.invite.data.InviteApi;
import com.torsabex.emonote.feature.invite.data.InviteRepository;
import com.torsabex.emonote.feature.main.MainTabSelection;
import com.torsabex.emonote.feature.main.MainViewModel;
import com.torsabex.emonote.feature.main.MainViewModel_HiltModules;
import com.torsabex.emonote.feature.main.TabBarVisibility;
import com.torsabex.emonote.feature.mirror.MirrorPurchaseViewModel;
import com.torsabex.emonote.feature.mirror.MirrorPurchaseViewModel_HiltModules;
import com.torsabex.emonote.feature.mirror.MirrorQuotaViewModel;
import com.torsabex.emonote.feature.mirror.MirrorQuotaViewModel_HiltModules;
import com.torsabex.emonote.feature.mirror.MirrorReportResumeService;
import com.torsabex.emonote.feature.mirror.MirrorViewModel;
import com.torsabex.emonote.feature.mirror.MirrorViewModel_HiltModules;
import com.torsabex.emonote.feature.mirror.MirrorVoicePlayer;
import com.torsabex.emonote.feature.onboarding.OnboardingViewModel;
import com.torsabex.emonote.feature.onboarding.OnboardingViewModel_HiltModules;
import com.torsabex.emonote.feature.profile.AgentApplyViewModel;
import com.torsabex.emonote.feature.profile.AgentApplyViewModel_HiltModules;
import com.torsabex.emonote.feature.profile.ProfileViewModel;
import com.torsabex.emonote.feature.profile.ProfileViewModel_HiltModules;
import com.torsabex.emonote.feature.profile.data.AgentApi;
import com.torsabex.emonote.feature.profile.data.AgentRepository;
import com.torsabex.emonote.feature.profile.data.MembershipApi;
import com.torsabex.emonote.feature.profile.data.MembershipRepository;
import com.torsabex.emonote.feature.profile.data.ProfileApi;
import com.torsabex.emonote.feature.profile.data.ProfileRepository;
import com.torsabex.emonote.feature.service.AdvisorDetailViewModel;
import com.torsabex.emonote.feature.service.AdvisorDetailViewModel_HiltModules;
import com.torsabex.emonote.feature.service.AdvisorStore;
import com.torsabex.emonote.feature.service.CallController;
import com.torsabex.emonote.feature.service.CallOverlayService;
import com.torsabex.emonote.feature.service.CallOverlayService_MembersInjector;
import com.torsabex.emonote.feature.service.RtcClient;
import com.torsabex.emonote.feature.service.ServiceReportsViewModel;
import com.torsabex.emonote.feature.service.ServiceReportsViewModel_HiltModules;
import com.torsabex.emonote.feature.service.ServiceViewModel;
import com.torsabex.emonote.feature.service.ServiceViewModel_HiltModules;
import com.torsabex.emonote.feature.service.data.CsApi;
import com.torsabex.emonote.feature.service.data.CsRepository;
import com.torsabex.emonote.feature.service.data.CustomerWsClient;
import com.torsabex.emonote.feature.settings.AccountViewModel;
import com.torsabex.emonote.feature.settings.AccountViewModel_HiltModules;
import com.torsabex.emonote.feature.settings.MinorProtectionSettingsViewModel;
import com.torsabex.emonote.feature.settings.MinorProtectionSettingsViewModel_HiltModules;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.Map;
import java.util.Set;

import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Outside code can only use builder(); the private constructor below means the class itself is
 * never instantiated.
 */
public final class DaggerEmoNoteApplication_HiltComponents_SingletonC {
  private DaggerEmoNoteApplication_HiltComponents_SingletonC() {
  }

  /**
   * Every call returns a fresh Builder. Each build() makes a new SingletonCImpl with its own
   * caches, so two graphs built this way share no instances at all.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Collects the single required module. That module is the only source of the application Context
   * passed into the many constructors below, such as TokenStore, LocalCache, PushManager and the
   * database factory.
   */
  public static final class Builder {
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      // checkNotNull throws NullPointerException at once for a null module, so the failure shows
      // at the call site rather than later inside build().
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    public EmoNoteApplication_HiltComponents.SingletonC build() {
      // If applicationContextModule(...) was never called, this throws IllegalStateException
      // naming ApplicationContextModule, and no component is created.
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      // Hands the module to the component constructor, which assigns all provider fields but
      // builds no service yet.
      return new SingletonCImpl(applicationContextModule);
    }
  }

  /**
   * Builds the component that lives across activity recreation.
   * SingletonCImpl.retainedComponentBuilder() hands it out with the parent singleton already set,
   * so the new component and everything below it read the same shared instances.
   */
  private static final class ActivityRetainedCBuilder implements EmoNoteApplication_HiltComponents.ActivityRetainedC.Builder {
    private final SingletonCImpl singletonCImpl;

    private SavedStateHandleHolder savedStateHandleHolder;

    private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ActivityRetainedCBuilder savedStateHandleHolder(
        SavedStateHandleHolder savedStateHandleHolder) {
      // Null is rejected here with NullPointerException instead of being stored and found later.
      this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
      return this;
    }

    @Override
    public EmoNoteApplication_HiltComponents.ActivityRetainedC build() {
      // A missing holder fails here with IllegalStateException before any retained component
      // exists.
      Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
      return new ActivityRetainedCImpl(singletonCImpl, savedStateHandleHolder);
    }
  }

  /**
   * ActivityRetainedCImpl.activityComponentBuilder() creates this builder. It passes the retained
   * component through, so ViewModel builders made from the resulting activity component use that
   * retained parent.
   */
  private static final class ActivityCBuilder implements EmoNoteApplication_HiltComponents.ActivityC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private Activity activity;

    private ActivityCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ActivityCBuilder activity(Activity activity) {
      // Null activities are rejected right away with NullPointerException.
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public EmoNoteApplication_HiltComponents.ActivityC build() {
      // An activity must be supplied before build(), otherwise IllegalStateException is thrown.
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityCImpl(singletonCImpl, activityRetainedCImpl, activity);
    }
  }

  /**
   * Service components hang directly off the singleton, with no retained or activity parent, so
   * anything injected into a service can only come from singleton-scoped providers.
   */
  private static final class ServiceCBuilder implements EmoNoteApplication_HiltComponents.ServiceC.Builder {
    private final SingletonCImpl singletonCImpl;

    private Service service;

    private ServiceCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ServiceCBuilder service(Service service) {
      // Rejects a null service with NullPointerException before it can reach build().
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public EmoNoteApplication_HiltComponents.ServiceC build() {
      // build() without service(...) throws IllegalStateException and creates nothing.
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceCImpl(singletonCImpl, service);
    }
  }

  /**
   * Carries the whole parent chain (singleton, retained, activity and fragment), so a view inside
   * a fragment gets a component that can reach every ancestor.
   */
  private static final class ViewWithFragmentCBuilder implements EmoNoteApplication_HiltComponents.ViewWithFragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private View view;

    private ViewWithFragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }

    @Override
    public ViewWithFragmentCBuilder view(View view) {
      // Null views are rejected with NullPointerException.
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public EmoNoteApplication_HiltComponents.ViewWithFragmentC build() {
      // build() without view(...) throws IllegalStateException.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewWithFragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl, view);
    }
  }

  /**
   * Builder for views attached straight to an activity. Unlike ViewWithFragmentCBuilder it has no
   * fragment parent, so the resulting component links only to activity, retained and singleton.
   */
  private static final class ViewCBuilder implements EmoNoteApplication_HiltComponents.ViewC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private View view;

    private ViewCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public ViewCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public EmoNoteApplication_HiltComponents.ViewC build() {
      // The view is mandatory; build() throws IllegalStateException when it is absent.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, view);
    }
  }

  /**
   * Needs two inputs before build(). Both are stored and handed to ViewModelCImpl, which is made
   * once per build() call.
   */
  private static final class ViewModelCBuilder implements EmoNoteApplication_HiltComponents.ViewModelC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private SavedStateHandle savedStateHandle;

    private ViewModelLifecycle viewModelLifecycle;

    private ViewModelCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      // The argument is named handle but is stored as savedStateHandle; null throws
      // NullPointerException.
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    @Override
    public EmoNoteApplication_HiltComponents.ViewModelC build() {
      // Checks run in this order, so if both inputs are missing the error names SavedStateHandle,
      // and ViewModelLifecycle is only reported once the handle is set.
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
      return new ViewModelCImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle, viewModelLifecycle);
    }
  }

  /**
   * ActivityCImpl.fragmentComponentBuilder() creates this builder, so every fragment component
   * gets the activity component that created it as its parent.
   */
  private static final class FragmentCBuilder implements EmoNoteApplication_HiltComponents.FragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private Fragment fragment;

    private FragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public FragmentCBuilder fragment(Fragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    @Override
    public EmoNoteApplication_HiltComponents.FragmentC build() {
      // build() without fragment(...) throws IllegalStateException.
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragment);
    }
  }

  /**
   * The deepest view component. It stores only its four parent references and declares no bindings
   * or injection methods of its own.
   */
  private static final class ViewWithFragmentCImpl extends EmoNoteApplication_HiltComponents.ViewWithFragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private final ViewWithFragmentCImpl viewWithFragmentCImpl = this;

    private ViewWithFragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;


    }
  }

  /**
   * Fragment component. It adds no bindings; it forwards ViewModel factory requests to its
   * activity and creates child view components.
   */
  private static final class FragmentCImpl extends EmoNoteApplication_HiltComponents.FragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    /**
     * Alias of this, passed to ViewWithFragmentCBuilder in viewWithFragmentComponentBuilder() so
     * child view components get this fragment component as their parent.
     */
    private final FragmentCImpl fragmentCImpl = this;

    private FragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        Fragment fragmentParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }

    /**
     * Delegates to the activity's factory, so a fragment resolves ViewModels against the same key
     * set and the same retained component as its host activity.
     */
    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      return activityCImpl.getHiltInternalFactoryFactory();
    }

    @Override
    public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
      // A new builder on each call; the view is supplied later through view(...) before build().
      return new ViewWithFragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl);
    }
  }

  /**
   * View component for views with no fragment parent; it holds parent references and declares
   * nothing else.
   */
  private static final class ViewCImpl extends EmoNoteApplication_HiltComponents.ViewC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final ViewCImpl viewCImpl = this;

    private ViewCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }
  }

  /**
   * Activity-scoped component. It sets injected fields on two activities and links activities to
   * ViewModel creation through the key map and ViewModel builder below.
   */
  private static final class ActivityCImpl extends EmoNoteApplication_HiltComponents.ActivityC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    /**
     * Alias of this, handed to the fragment and view builders so their components get this
     * activity component as parent.
     */
    private final ActivityCImpl activityCImpl = this;

    private ActivityCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, Activity activityParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;


    }

    /**
     * The public entry point delegates to a private helper that sets the fields and returns the
     * instance; callers use only the side effect.
     */
    @Override
    public void injectMainActivity(MainActivity mainActivity) {
      injectMainActivity2(mainActivity);
    }

    @Override
    public void injectPushRouterActivity(PushRouterActivity pushRouterActivity) {
      injectPushRouterActivity2(pushRouterActivity);
    }

    /**
     * Pairs the set of ViewModel keys with a fresh ViewModelCBuilder bound to this activity's
     * retained component. Each call makes a new builder and rebuilds the key map, so nothing is
     * cached between calls.
     */
    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl));
    }

    @Override
    public Map<Class<?>, Boolean> getViewModelKeys() {
      // Lists the 22 ViewModel classes this graph can create, keyed by class-name string and
      // wrapped in LazyClassKeyMap so the map can be queried by Class. Every name here must also
      // appear in ViewModelCImpl.getHiltViewModelMap(); a class listed only here would be
      // advertised but have no provider. builderWithExpectedSize(22) is only a sizing hint, and
      // ImmutableMap build() throws IllegalArgumentException on a duplicate key.
      return LazyClassKeyMap.<Boolean>of(ImmutableMap.<String, Boolean>builderWithExpectedSize(22).put(LazyClassKeyProvider.com_torsabex_emonote_feature_settings_AccountViewModel, AccountViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_torsabex_emonote_feature_service_AdvisorDetailViewModel, AdvisorDetailViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_torsabex_emonote_feature_profile_AgentApplyViewModel, AgentApplyViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_torsabex_emonote_feature_archive_ArchiveViewModel, ArchiveViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_torsabex_emonote_feature_diary_DiaryDetailViewModel, DiaryDetailViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_torsabex_emonote_feature_diary_DiaryHomeViewModel, DiaryHomeViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_torsabex_emonote_feature_diary_DiaryWriteViewModel, DiaryWriteViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_torsabex_emonote_feature_auth_InviteEntryViewModel, InviteEntryViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_torsabex_emonote_feature_invite_InviteViewModel, InviteViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_torsabex_emonote_feature_auth_LoginViewModel, LoginViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_torsabex_emonote_feature_main_MainViewModel, MainViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_torsabex_emonote_feature_settings_MinorProtectionSettingsViewModel, MinorProtectionSettingsViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_torsabex_emonote_feature_mirror_MirrorPurchaseViewModel, MirrorPurchaseViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_torsabex_emonote_feature_mirror_MirrorQuotaViewModel, MirrorQuotaViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_torsabex_emonote_feature_mirror_MirrorViewModel, MirrorViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_torsabex_emonote_feature_onboarding_OnboardingViewModel, OnboardingViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_torsabex_emonote_feature_profile_ProfileViewModel, ProfileViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_torsabex_emonote_feature_diary_RealNameVerificationViewModel, RealNameVerificationViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_torsabex_emonote_app_RootViewModel, RootViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_torsabex_emonote_feature_diary_SearchViewModel, SearchViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_torsabex_emonote_feature_service_ServiceReportsViewModel, ServiceReportsViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_torsabex_emonote_feature_service_ServiceViewModel, ServiceViewModel_HiltModules.KeyModule.provide()).build());
    }

    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      // Each call returns a new builder tied to the same retained component; the caller must still
      // supply a SavedStateHandle and a ViewModelLifecycle before build().
      return new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      // Passes this component as parent, so fragment components delegate ViewModel factory lookups
      // back here.
      return new FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    @Override
    public ViewComponentBuilder viewComponentBuilder() {
      // View components made here get this activity component as parent and no fragment.
      return new ViewCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    /**
     * Sets the activity's PushManager field to the singleton instance. The first such get() in the
     * process may construct PushManager and its whole chain, HTTP stack included, synchronously on
     * the calling thread.
     */
    private MainActivity injectMainActivity2(MainActivity instance) {
      MainActivity_MembersInjector.injectPushManager(instance, singletonCImpl.pushManagerProvider.get());
      return instance;
    }

    private PushRouterActivity injectPushRouterActivity2(PushRouterActivity instance) {
      // Same singleton PushManager as MainActivity and the message services receive; there is one
      // per graph.
      PushRouterActivity_MembersInjector.injectPushManager(instance, singletonCImpl.pushManagerProvider.get());
      return instance;
    }

    /**
     * Class-name strings used as map keys. LazyClassKeyMap matches a Class key against them by
     * name, so each string must equal its class's fully qualified name exactly, or a lookup for
     * that ViewModel will miss.
     */
    private static final class LazyClassKeyProvider {
      static String com_torsabex_emonote_feature_settings_AccountViewModel = "com.torsabex.emonote.feature.settings.AccountViewModel";

      static String com_torsabex_emonote_feature_service_AdvisorDetailViewModel = "com.torsabex.emonote.feature.service.AdvisorDetailViewModel";

      static String com_torsabex_emonote_feature_profile_AgentApplyViewModel = "com.torsabex.emonote.feature.profile.AgentApplyViewModel";

      static String com_torsabex_emonote_feature_diary_DiaryDetailViewModel = "com.torsabex.emonote.feature.diary.DiaryDetailViewModel";

      static String com_torsabex_emonote_feature_auth_LoginViewModel = "com.torsabex.emonote.feature.auth.LoginViewModel";

      static String com_torsabex_emonote_feature_diary_RealNameVerificationViewModel = "com.torsabex.emonote.feature.diary.RealNameVerificationViewModel";

      static String com_torsabex_emonote_feature_auth_InviteEntryViewModel = "com.torsabex.emonote.feature.auth.InviteEntryViewModel";

      static String com_torsabex_emonote_feature_service_ServiceReportsViewModel = "com.torsabex.emonote.feature.service.ServiceReportsViewModel";

      static String com_torsabex_emonote_feature_settings_MinorProtectionSettingsViewModel = "com.torsabex.emonote.feature.settings.MinorProtectionSettingsViewModel";

      static String com_torsabex_emonote_feature_mirror_MirrorViewModel = "com.torsabex.emonote.feature.mirror.MirrorViewModel";

      static String com_torsabex_emonote_app_RootViewModel = "com.torsabex.emonote.app.RootViewModel";

      static String com_torsabex_emonote_feature_main_MainViewModel = "com.torsabex.emonote.feature.main.MainViewModel";

      static String com_torsabex_emonote_feature_onboarding_OnboardingViewModel = "com.torsabex.emonote.feature.onboarding.OnboardingViewModel";

      static String com_torsabex_emonote_feature_service_ServiceViewModel = "com.torsabex.emonote.feature.service.ServiceViewModel";

      static String com_torsabex_emonote_feature_profile_ProfileViewModel = "com.torsabex.emonote.feature.profile.ProfileViewModel";

      static String com_torsabex_emonote_feature_mirror_MirrorQuotaViewModel = "com.torsabex.emonote.feature.mirror.MirrorQuotaViewModel";

      static String com_torsabex_emonote_feature_archive_ArchiveViewModel = "com.torsabex.emonote.feature.archive.ArchiveViewModel";

      static String com_torsabex_emonote_feature_diary_DiaryWriteViewModel = "com.torsabex.emonote.feature.diary.DiaryWriteViewModel";

      static String com_torsabex_emonote_feature_diary_DiaryHomeViewModel = "com.torsabex.emonote.feature.diary.DiaryHomeViewModel";

      static String com_torsabex_emonote_feature_mirror_MirrorPurchaseViewModel = "com.torsabex.emonote.feature.mirror.MirrorPurchaseViewModel";

      static String com_torsabex_emonote_feature_diary_SearchViewModel = "com.torsabex.emonote.feature.diary.SearchViewModel";

      static String com_torsabex_emonote_feature_invite_InviteViewModel = "com.torsabex.emonote.feature.invite.InviteViewModel";

      AccountViewModel accountViewModel;

      AdvisorDetailViewModel advisorDetailViewModel;

      AgentApplyViewModel agentApplyViewModel;

      ArchiveViewModel archiveViewModel;

      DiaryDetailViewModel diaryDetailViewModel;

      DiaryHomeViewModel diaryHomeViewModel;

      DiaryWriteViewModel diaryWriteViewModel;

      InviteEntryViewModel inviteEntryViewModel;

      InviteViewModel inviteViewModel;

      LoginViewModel loginViewModel;

      MainViewModel mainViewModel;

      MinorProtectionSettingsViewModel minorProtectionSettingsViewModel;

      MirrorPurchaseViewModel mirrorPurchaseViewModel;

      MirrorQuotaViewModel mirrorQuotaViewModel;

      MirrorViewModel mirrorViewModel;

      OnboardingViewModel onboardingViewModel;

      ProfileViewModel profileViewModel;

      RealNameVerificationViewModel realNameVerificationViewModel;

      RootViewModel rootViewModel;

      SearchViewModel searchViewModel;

      ServiceReportsViewModel serviceReportsViewModel;

      ServiceViewModel serviceViewModel;
    }
  }

  /**
   * One ViewModel component per build(). It keeps one provider per ViewModel and exposes them as a
   * class-keyed map, from which the ViewModel factory picks the entry it needs.
   */
  private static final class ViewModelCImpl extends EmoNoteApplication_HiltComponents.ViewModelC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ViewModelCImpl viewModelCImpl = this;

    /**
     * The ViewModel providers are plain SwitchingProviders, not wrapped in DoubleCheck, so each
     * get() constructs a new ViewModel; only their dependencies come from the cached singleton
     * providers.
     */
    private Provider<AccountViewModel> accountViewModelProvider;

    private Provider<AdvisorDetailViewModel> advisorDetailViewModelProvider;

    private Provider<AgentApplyViewModel> agentApplyViewModelProvider;

    private Provider<ArchiveViewModel> archiveViewModelProvider;

    private Provider<DiaryDetailViewModel> diaryDetailViewModelProvider;

    private Provider<DiaryHomeViewModel> diaryHomeViewModelProvider;

    private Provider<DiaryWriteViewModel> diaryWriteViewModelProvider;

    private Provider<InviteEntryViewModel> inviteEntryViewModelProvider;

    private Provider<InviteViewModel> inviteViewModelProvider;

    private Provider<LoginViewModel> loginViewModelProvider;

    private Provider<MainViewModel> mainViewModelProvider;

    private Provider<MinorProtectionSettingsViewModel> minorProtectionSettingsViewModelProvider;

    private Provider<MirrorPurchaseViewModel> mirrorPurchaseViewModelProvider;

    private Provider<MirrorQuotaViewModel> mirrorQuotaViewModelProvider;

    private Provider<MirrorViewModel> mirrorViewModelProvider;

    private Provider<OnboardingViewModel> onboardingViewModelProvider;

    private Provider<ProfileViewModel> profileViewModelProvider;

    private Provider<RealNameVerificationViewModel> realNameVerificationViewModelProvider;

    private Provider<RootViewModel> rootViewModelProvider;

    private Provider<SearchViewModel> searchViewModelProvider;

    private Provider<ServiceReportsViewModel> serviceReportsViewModelProvider;

    private Provider<ServiceViewModel> serviceViewModelProvider;

    private ViewModelCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, SavedStateHandle savedStateHandleParam,
        ViewModelLifecycle viewModelLifecycleParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;

      // All 22 providers are assigned before the constructor returns, so getHiltViewModelMap()
      // never sees a null provider field.
      initialize(savedStateHandleParam, viewModelLifecycleParam);

    }

    private void initialize(final SavedStateHandle savedStateHandleParam,
        final ViewModelLifecycle viewModelLifecycleParam) {
      // Each id selects the matching case in SwitchingProvider.get(). Ids 0 to 21 follow the
      // alphabetical order of the ViewModel simple names: AccountViewModel is 0, ServiceViewModel
      // is 21. Adding a ViewModel needs a new field, a new id here, a new case, and matching
      // entries in both key maps.
      this.accountViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 0);
      this.advisorDetailViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 1);
      this.agentApplyViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 2);
      this.archiveViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 3);
      this.diaryDetailViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 4);
      this.diaryHomeViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 5);
      this.diaryWriteViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 6);
      this.inviteEntryViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 7);
      this.inviteViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 8);
      this.loginViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 9);
      // Id 10 pairs with case 10 below, which builds MainViewModel from MainTabSelection,
      // TabBarVisibility and ActionGuideBadge.
      this.mainViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 10);
      this.minorProtectionSettingsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 11);
      this.mirrorPurchaseViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 12);
      this.mirrorQuotaViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 13);
      this.mirrorViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 14);
      this.onboardingViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 15);
      this.profileViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 16);
      this.realNameVerificationViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 17);
      this.rootViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 18);
      this.searchViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 19);
      this.serviceReportsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 20);
      this.serviceViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 21);
    }

    /**
     * Maps each class name to its provider. The raw (Provider) casts let a provider of a concrete
     * ViewModel type be stored where a provider of ViewModel is expected. For example, a request
     * for MainViewModel matches its string key, returns mainViewModelProvider, and that provider's
     * get() runs case 10. A new map is built on every call.
     */
    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
      return LazyClassKeyMap.<javax.inject.Provider<ViewModel>>of(ImmutableMap.<String, javax.inject.Provider<ViewModel>>builderWithExpectedSize(22).put(LazyClassKeyProvider.com_torsabex_emonote_feature_settings_AccountViewModel, ((Provider) accountViewModelProvider)).put(LazyClassKeyProvider.com_torsabex_emonote_feature_service_AdvisorDetailViewModel, ((Provider) advisorDetailViewModelProvider)).put(LazyClassKeyProvider.com_torsabex_emonote_feature_profile_AgentApplyViewModel, ((Provider) agentApplyViewModelProvider)).put(LazyClassKeyProvider.com_torsabex_emonote_feature_archive_ArchiveViewModel, ((Provider) archiveViewModelProvider)).put(LazyClassKeyProvider.com_torsabex_emonote_feature_diary_DiaryDetailViewModel, ((Provider) diaryDetailViewModelProvider)).put(LazyClassKeyProvider.com_torsabex_emonote_feature_diary_DiaryHomeViewModel, ((Provider) diaryHomeViewModelProvider)).put(LazyClassKeyProvider.com_torsabex_emonote_feature_diary_DiaryWriteViewModel, ((Provider) diaryWriteViewModelProvider)).put(LazyClassKeyProvider.com_torsabex_emonote_feature_auth_InviteEntryViewModel, ((Provider) inviteEntryViewModelProvider)).put(LazyClassKeyProvider.com_torsabex_emonote_feature_invite_InviteViewModel, ((Provider) inviteViewModelProvider)).put(LazyClassKeyProvider.com_torsabex_emonote_feature_auth_LoginViewModel, ((Provider) loginViewModelProvider)).put(LazyClassKeyProvider.com_torsabex_emonote_feature_main_MainViewModel, ((Provider) mainViewModelProvider)).put(LazyClassKeyProvider.com_torsabex_emonote_feature_settings_MinorProtectionSettingsViewModel, ((Provider) minorProtectionSettingsViewModelProvider)).put(LazyClassKeyProvider.com_torsabex_emonote_feature_mirror_MirrorPurchaseViewModel, ((Provider) mirrorPurchaseViewModelProvider)).put(LazyClassKeyProvider.com_torsabex_emonote_feature_mirror_MirrorQuotaViewModel, ((Provider) mirrorQuotaViewModelProvider)).put(LazyClassKeyProvider.com_torsabex_emonote_feature_mirror_MirrorViewModel, ((Provider) mirrorViewModelProvider)).put(LazyClassKeyProvider.com_torsabex_emonote_feature_onboarding_OnboardingViewModel, ((Provider) onboardingViewModelProvider)).put(LazyClassKeyProvider.com_torsabex_emonote_feature_profile_ProfileViewModel, ((Provider) profileViewModelProvider)).put(LazyClassKeyProvider.com_torsabex_emonote_feature_diary_RealNameVerificationViewModel, ((Provider) realNameVerificationViewModelProvider)).put(LazyClassKeyProvider.com_torsabex_emonote_app_RootViewModel, ((Provider) rootViewModelProvider)).put(LazyClassKeyProvider.com_torsabex_emonote_feature_diary_SearchViewModel, ((Provider) searchViewModelProvider)).put(LazyClassKeyProvider.com_torsabex_emonote_feature_service_ServiceReportsViewModel, ((Provider) serviceReportsViewModelProvider)).put(LazyClassKeyProvider.com_torsabex_emonote_feature_service_ServiceViewModel, ((Provider) serviceViewModelProvider)).build());
    }

    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      // Empty, so no ViewModel in this graph is created through an assisted factory with extra
      // runtime arguments.
      return ImmutableMap.<Class<?>, Object>of();
    }

    /**
     * Same names as the activity component's copy. The two lists must stay identical for the
     * advertised keys and the provider lookup to agree.
     */
    private static final class LazyClassKeyProvider {
      static String com_torsabex_emonote_feature_settings_AccountViewModel = "com.torsabex.emonote.feature.settings.AccountViewModel";

      static String com_torsabex_emonote_feature_service_AdvisorDetailViewModel = "com.torsabex.emonote.feature.service.AdvisorDetailViewModel";

      static String com_torsabex_emonote_feature_profile_AgentApplyViewModel = "com.torsabex.emonote.feature.profile.AgentApplyViewModel";

      static String com_torsabex_emonote_feature_diary_DiaryDetailViewModel = "com.torsabex.emonote.feature.diary.DiaryDetailViewModel";

      static String com_torsabex_emonote_feature_auth_LoginViewModel = "com.torsabex.emonote.feature.auth.LoginViewModel";

      static String com_torsabex_emonote_feature_diary_RealNameVerificationViewModel = "com.torsabex.emonote.feature.diary.RealNameVerificationViewModel";

      static String com_torsabex_emonote_feature_auth_InviteEntryViewModel = "com.torsabex.emonote.feature.auth.InviteEntryViewModel";

      static String com_torsabex_emonote_feature_service_ServiceReportsViewModel = "com.torsabex.emonote.feature.service.ServiceReportsViewModel";

      static String com_torsabex_emonote_feature_settings_MinorProtectionSettingsViewModel = "com.torsabex.emonote.feature.settings.MinorProtectionSettingsViewModel";

      static String com_torsabex_emonote_feature_mirror_MirrorViewModel = "com.torsabex.emonote.feature.mirror.MirrorViewModel";

      static String com_torsabex_emonote_app_RootViewModel = "com.torsabex.emonote.app.RootViewModel";

      static String com_torsabex_emonote_feature_main_MainViewModel = "com.torsabex.emonote.feature.main.MainViewModel";

      static String com_torsabex_emonote_feature_onboarding_OnboardingViewModel = "com.torsabex.emonote.feature.onboarding.OnboardingViewModel";

      static String com_torsabex_emonote_feature_service_ServiceViewModel = "com.torsabex.emonote.feature.service.ServiceViewModel";

      static String com_torsabex_emonote_feature_profile_ProfileViewModel = "com.torsabex.emonote.feature.profile.ProfileViewModel";

      static String com_torsabex_emonote_feature_mirror_MirrorQuotaViewModel = "com.torsabex.emonote.feature.mirror.MirrorQuotaViewModel";

      static String com_torsabex_emonote_feature_archive_ArchiveViewModel = "com.torsabex.emonote.feature.archive.ArchiveViewModel";

      static String com_torsabex_emonote_feature_diary_DiaryWriteViewModel = "com.torsabex.emonote.feature.diary.DiaryWriteViewModel";

      static String com_torsabex_emonote_feature_diary_DiaryHomeViewModel = "com.torsabex.emonote.feature.diary.DiaryHomeViewModel";

      static String com_torsabex_emonote_feature_mirror_MirrorPurchaseViewModel = "com.torsabex.emonote.feature.mirror.MirrorPurchaseViewModel";

      static String com_torsabex_emonote_feature_diary_SearchViewModel = "com.torsabex.emonote.feature.diary.SearchViewModel";

      static String com_torsabex_emonote_feature_invite_InviteViewModel = "com.torsabex.emonote.feature.invite.InviteViewModel";

      AccountViewModel accountViewModel;

      AdvisorDetailViewModel advisorDetailViewModel;

      AgentApplyViewModel agentApplyViewModel;

      ArchiveViewModel archiveViewModel;

      DiaryDetailViewModel diaryDetailViewModel;

      DiaryHomeViewModel diaryHomeViewModel;

      DiaryWriteViewModel diaryWriteViewModel;

      InviteEntryViewModel inviteEntryViewModel;

      InviteViewModel inviteViewModel;

      LoginViewModel loginViewModel;

      MainViewModel mainViewModel;

      MinorProtectionSettingsViewModel minorProtectionSettingsViewModel;

      MirrorPurchaseViewModel mirrorPurchaseViewModel;

      MirrorQuotaViewModel mirrorQuotaViewModel;

      MirrorViewModel mirrorViewModel;

      OnboardingViewModel onboardingViewModel;

      ProfileViewModel profileViewModel;

      RealNameVerificationViewModel realNameVerificationViewModel;

      RootViewModel rootViewModel;

      SearchViewModel searchViewModel;

      ServiceReportsViewModel serviceReportsViewModel;

      ServiceViewModel serviceViewModel;
    }

    /**
     * One class serves all 22 ViewModel bindings. The id fixed at construction decides, on each
     * get(), which constructor runs; the three component references let a case reach any shared
     * dependency.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ViewModelCImpl viewModelCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl,
          ActivityRetainedCImpl activityRetainedCImpl, ViewModelCImpl viewModelCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.viewModelCImpl = viewModelCImpl;
        this.id = id;
      }

      /**
       * The unchecked (T) cast is never verified here. If a field were given the wrong id, the
       * mismatch would show only later, as a ClassCastException at the place the value is used.
       */
      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // com.torsabex.emonote.feature.settings.AccountViewModel 
          // Dependencies are fetched from the singleton component when get() runs, not when the
          // provider is made, so every ViewModel gets the same AuthStore, AuthRepository and
          // TabBarVisibility as the rest of the graph.
          return (T) new AccountViewModel(singletonCImpl.authRepositoryProvider.get(), singletonCImpl.authStoreProvider.get(), singletonCImpl.tabBarVisibilityProvider.get());

          case 1: // com.torsabex.emonote.feature.service.AdvisorDetailViewModel 
          // CsRepository and LocalCache are the same instances AdvisorStore and CallController are
          // built from.
          return (T) new AdvisorDetailViewModel(singletonCImpl.csRepositoryProvider.get(), singletonCImpl.localCacheProvider.get());

          case 2: // com.torsabex.emonote.feature.profile.AgentApplyViewModel 
          return (T) new AgentApplyViewModel(singletonCImpl.agentRepositoryProvider.get(), singletonCImpl.authRepositoryProvider.get());

          case 3: // com.torsabex.emonote.feature.archive.ArchiveViewModel 
          return (T) new ArchiveViewModel(singletonCImpl.profileRepositoryProvider.get(), singletonCImpl.diaryCacheStoreProvider.get(), singletonCImpl.authStoreProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.tabBarVisibilityProvider.get());

          case 4: // com.torsabex.emonote.feature.diary.DiaryDetailViewModel 
          return (T) new DiaryDetailViewModel(singletonCImpl.diaryRepositoryProvider.get(), singletonCImpl.diaryCreateStoreProvider.get(), singletonCImpl.mirrorReportResumeServiceProvider.get());

          case 5: // com.torsabex.emonote.feature.diary.DiaryHomeViewModel 
          // The first argument is the application Context from the module, not an activity.
          // Fetching pushManagerProvider here may construct PushManager on first use, together
          // with its lazily held CallController reference.
          return (T) new DiaryHomeViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.diaryRepositoryProvider.get(), singletonCImpl.diaryCacheStoreProvider.get(), singletonCImpl.uploadRepositoryProvider.get(), singletonCImpl.tabBarVisibilityProvider.get(), singletonCImpl.networkMonitorProvider.get(), singletonCImpl.authStoreProvider.get(), singletonCImpl.mainTabSelectionProvider.get(), singletonCImpl.pushManagerProvider.get());

          case 6: // com.torsabex.emonote.feature.diary.DiaryWriteViewModel 
          // The identity and minor-protection repositories passed here are the same cached
          // instances IdentityStatusStore is built from, so all of them act on one repository
          // object each.
          return (T) new DiaryWriteViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.diaryRepositoryProvider.get(), singletonCImpl.uploadRepositoryProvider.get(), singletonCImpl.csRepositoryProvider.get(), singletonCImpl.diaryCreateStoreProvider.get(), singletonCImpl.mirrorSemanticServiceProvider.get(), singletonCImpl.identityRepositoryProvider.get(), singletonCImpl.minorProtectionRepositoryProvider.get());

          case 7: // com.torsabex.emonote.feature.auth.InviteEntryViewModel 
          return (T) new InviteEntryViewModel(singletonCImpl.inviteRepositoryProvider.get());

          case 8: // com.torsabex.emonote.feature.invite.InviteViewModel 
          // InviteRepository is shared with InviteEntryViewModel, MirrorPurchaseViewModel and
          // RootViewModel; all four receive one instance.
          return (T) new InviteViewModel(singletonCImpl.inviteRepositoryProvider.get(), singletonCImpl.diaryCacheStoreProvider.get(), singletonCImpl.tabBarVisibilityProvider.get(), singletonCImpl.authStoreProvider.get());

          case 9: // com.torsabex.emonote.feature.auth.LoginViewModel 
          return (T) new LoginViewModel(singletonCImpl.authRepositoryProvider.get());

          case 10: // com.torsabex.emonote.feature.main.MainViewModel 
          return (T) new MainViewModel(singletonCImpl.mainTabSelectionProvider.get(), singletonCImpl.tabBarVisibilityProvider.get(), singletonCImpl.actionGuideBadgeProvider.get());

          case 11: // com.torsabex.emonote.feature.settings.MinorProtectionSettingsViewModel 
          return (T) new MinorProtectionSettingsViewModel(singletonCImpl.minorProtectionRepositoryProvider.get());

          case 12: // com.torsabex.emonote.feature.mirror.MirrorPurchaseViewModel 
          // PaymentRepository here is the same instance getPaymentRepo() returns from the
          // singleton component.
          return (T) new MirrorPurchaseViewModel(singletonCImpl.paymentRepositoryProvider.get(), singletonCImpl.inviteRepositoryProvider.get(), singletonCImpl.authStoreProvider.get());

          case 13: // com.torsabex.emonote.feature.mirror.MirrorQuotaViewModel 
          return (T) new MirrorQuotaViewModel(singletonCImpl.diaryRepositoryProvider.get());

          case 14: // com.torsabex.emonote.feature.mirror.MirrorViewModel 
          return (T) new MirrorViewModel(singletonCImpl.diaryRepositoryProvider.get());

          case 15: // com.torsabex.emonote.feature.onboarding.OnboardingViewModel 
          return (T) new OnboardingViewModel(singletonCImpl.authRepositoryProvider.get(), singletonCImpl.profileRepositoryProvider.get(), singletonCImpl.authStoreProvider.get());

          case 16: // com.torsabex.emonote.feature.profile.ProfileViewModel 
          // The widest constructor in this switch, with eleven arguments. Argument order must
          // match the ViewModel's constructor exactly, since several arguments are repositories
          // that would still compile if swapped only when their types coincide.
          return (T) new ProfileViewModel(singletonCImpl.authStoreProvider.get(), singletonCImpl.profileRepositoryProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.csRepositoryProvider.get(), singletonCImpl.diaryCacheStoreProvider.get(), singletonCImpl.localCacheProvider.get(), singletonCImpl.mainTabSelectionProvider.get(), singletonCImpl.tabBarVisibilityProvider.get(), singletonCImpl.actionGuideBadgeProvider.get(), singletonCImpl.membershipRepositoryProvider.get(), singletonCImpl.diaryRepositoryProvider.get());

          case 17: // com.torsabex.emonote.feature.diary.RealNameVerificationViewModel 
          return (T) new RealNameVerificationViewModel(singletonCImpl.identityRepositoryProvider.get(), singletonCImpl.authStoreProvider.get());

          case 18: // com.torsabex.emonote.app.RootViewModel 
          // CallController is wrapped in DoubleCheck.lazy, so creating RootViewModel does not
          // construct CallController or its call-related dependencies. The Lazy builds or fetches
          // it on its first get(), and since the underlying provider is itself cached, it yields
          // the same singleton used elsewhere.
          return (T) new RootViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.authStoreProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.diaryRepositoryProvider.get(), singletonCImpl.inviteRepositoryProvider.get(), singletonCImpl.profileRepositoryProvider.get(), singletonCImpl.mirrorReportResumeServiceProvider.get(), singletonCImpl.appEventsWsClientProvider.get(), singletonCImpl.paymentRepositoryProvider.get(), DoubleCheck.lazy(singletonCImpl.callControllerProvider));

          case 19: // com.torsabex.emonote.feature.diary.SearchViewModel 
          return (T) new SearchViewModel(singletonCImpl.diaryRepositoryProvider.get());

          case 20: // com.torsabex.emonote.feature.service.ServiceReportsViewModel 
          return (T) new ServiceReportsViewModel(singletonCImpl.csRepositoryProvider.get());

          case 21: // com.torsabex.emonote.feature.service.ServiceViewModel 
          // Unlike RootViewModel, this fetches CallController eagerly, so the first
          // ServiceViewModel forces construction of CallController along with its websocket
          // client, RTC client and both players.
          return (T) new ServiceViewModel(singletonCImpl.csRepositoryProvider.get(), singletonCImpl.diaryRepositoryProvider.get(), singletonCImpl.callControllerProvider.get(), singletonCImpl.mainTabSelectionProvider.get());

          // An id with no case fails here with AssertionError on first get(), not when the
          // provider is created.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Retained component that survives activity recreation. It holds one cached lifecycle object and
   * creates activity component builders that carry it as parent.
   */
  private static final class ActivityRetainedCImpl extends EmoNoteApplication_HiltComponents.ActivityRetainedC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl = this;

    private Provider<ActivityRetainedLifecycle> provideActivityRetainedLifecycleProvider;

    private ActivityRetainedCImpl(SingletonCImpl singletonCImpl,
        SavedStateHandleHolder savedStateHandleHolderParam) {
      this.singletonCImpl = singletonCImpl;

      initialize(savedStateHandleHolderParam);

    }

    private void initialize(final SavedStateHandleHolder savedStateHandleHolderParam) {
      // DoubleCheck caches the lifecycle, so getActivityRetainedLifecycle() returns the same
      // object on every call for this component; each new retained component gets its own.
      this.provideActivityRetainedLifecycleProvider = DoubleCheck.provider(new SwitchingProvider<ActivityRetainedLifecycle>(singletonCImpl, activityRetainedCImpl, 0));
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      // Each activity component built from here shares this retained component, and so the
      // lifecycle above.
      return new ActivityCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return provideActivityRetainedLifecycleProvider.get();
    }

    /**
     * Switch provider for the retained scope, which has a single binding, id 0.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl,
          ActivityRetainedCImpl activityRetainedCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // dagger.hilt.android.ActivityRetainedLifecycle 
          // The lifecycle comes from a static factory that takes no arguments; caching is done by
          // the DoubleCheck wrapper in initialize, not here.
          return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();

          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Service component. It only sets injected fields on three services, and each one receives a
   * singleton-scoped object.
   */
  private static final class ServiceCImpl extends EmoNoteApplication_HiltComponents.ServiceC {
    private final SingletonCImpl singletonCImpl;

    private final ServiceCImpl serviceCImpl = this;

    private ServiceCImpl(SingletonCImpl singletonCImpl, Service serviceParam) {
      this.singletonCImpl = singletonCImpl;


    }

    @Override
    public void injectEmoHmsMessageService(EmoHmsMessageService emoHmsMessageService) {
      injectEmoHmsMessageService2(emoHmsMessageService);
    }

    @Override
    public void injectEmoHonorMessageService(EmoHonorMessageService emoHonorMessageService) {
      injectEmoHonorMessageService2(emoHonorMessageService);
    }

    @Override
    public void injectCallOverlayService(CallOverlayService callOverlayService) {
      injectCallOverlayService2(callOverlayService);
    }

    /**
     * The message services get the same PushManager instance as the activities, so push state is
     * shared across them.
     */
    private EmoHmsMessageService injectEmoHmsMessageService2(EmoHmsMessageService instance) {
      EmoHmsMessageService_MembersInjector.injectPushManager(instance, singletonCImpl.pushManagerProvider.get());
      return instance;
    }

    private EmoHonorMessageService injectEmoHonorMessageService2(EmoHonorMessageService instance) {
      EmoHonorMessageService_MembersInjector.injectPushManager(instance, singletonCImpl.pushManagerProvider.get());
      return instance;
    }

    /**
     * Fetches CallController eagerly; the first service injection builds it if nothing else has
     * done so yet.
     */
    private CallOverlayService injectCallOverlayService2(CallOverlayService instance) {
      CallOverlayService_MembersInjector.injectCall(instance, singletonCImpl.callControllerProvider.get());
      return instance;
    }
  }

  /**
   * Root component owning every singleton. Each provider field is assigned once in the
   * constructor, and each instance is built on first get() and cached for the life of the graph.
   */
  private static final class SingletonCImpl extends EmoNoteApplication_HiltComponents.SingletonC {
    private final ApplicationContextModule applicationContextModule;

    private final SingletonCImpl singletonCImpl = this;

    /**
     * Every provider field below is a DoubleCheck-wrapped SwitchingProvider. That gives one
     * instance per graph, built lazily and thread-safely on first get().
     */
    private Provider<TokenStore> tokenStoreProvider;

    private Provider<MainTabSelection> mainTabSelectionProvider;

    private Provider<AuthStore> authStoreProvider;

    private Provider<Json> provideJsonProvider;

    private Provider<AccessTokenRefresher> accessTokenRefresherProvider;

    private Provider<OkHttpClient> provideOkHttpProvider;

    private Provider<Retrofit> provideRetrofitProvider;

    private Provider<PaymentApi> providePaymentApiProvider;

    private Provider<LocalCache> localCacheProvider;

    private Provider<PaymentRepository> paymentRepositoryProvider;

    private Provider<IdentityApi> provideIdentityApiProvider;

    private Provider<IdentityRepository> identityRepositoryProvider;

    private Provider<MinorProtectionApi> provideMinorProtectionApiProvider;

    private Provider<MinorProtectionRepository> minorProtectionRepositoryProvider;

    private Provider<IdentityStatusStore> identityStatusStoreProvider;

    private Provider<CosApi> provideCosApiProvider;

    private Provider<MediaUrl> mediaUrlProvider;

    private Provider<PushApiService> providePushApiProvider;

    private Provider<HuaweiPushChannelProvider> huaweiPushChannelProvider;

    private Provider<HonorPushChannelProvider> honorPushChannelProvider;

    private Provider<VivoPushChannelProvider> vivoPushChannelProvider;

    private Provider<OppoPushChannelProvider> oppoPushChannelProvider;

    private Provider<PushChannelRegistry> pushChannelRegistryProvider;

    private Provider<VivoLauncherBadge> vivoLauncherBadgeProvider;

    private Provider<PushManager> pushManagerProvider;

    private Provider<CallController> callControllerProvider;

    private Provider<CsApi> provideCsApiProvider;

    private Provider<CsRepository> csRepositoryProvider;

    private Provider<RtcClient> rtcClientProvider;

    private Provider<MusicApi> provideMusicApiProvider;

    private Provider<BGMPlayer> bGMPlayerProvider;

    private Provider<MirrorVoicePlayer> mirrorVoicePlayerProvider;

    private Provider<AdvisorStore> advisorStoreProvider;

    private Provider<AuthApi> provideAuthApiProvider;

    private Provider<AuthRepository> authRepositoryProvider;

    private Provider<TabBarVisibility> tabBarVisibilityProvider;

    private Provider<AgentApi> provideAgentApiProvider;

    private Provider<AgentRepository> agentRepositoryProvider;

    private Provider<ProfileApi> provideProfileApiProvider;

    private Provider<ProfileRepository> profileRepositoryProvider;

    private Provider<DiaryCacheStore> diaryCacheStoreProvider;

    private Provider<DiaryApi> provideDiaryApiProvider;

    private Provider<DiaryBodyDatabase> provideDiaryBodyDatabaseProvider;

    private Provider<DiaryBodyStore> diaryBodyStoreProvider;

    private Provider<DiaryBodySyncer> diaryBodySyncerProvider;

    private Provider<DiaryRepository> diaryRepositoryProvider;

    private Provider<DiaryCreateStore> diaryCreateStoreProvider;

    private Provider<MirrorReportResumeService> mirrorReportResumeServiceProvider;

    private Provider<UploadApi> provideUploadApiProvider;

    private Provider<UploadRepository> uploadRepositoryProvider;

    private Provider<NetworkMonitor> networkMonitorProvider;

    private Provider<MirrorSemanticService> mirrorSemanticServiceProvider;

    private Provider<InviteApi> provideInviteApiProvider;

    private Provider<InviteRepository> inviteRepositoryProvider;

    private Provider<ActionGuideBadge> actionGuideBadgeProvider;

    private Provider<MembershipApi> provideMembershipApiProvider;

    private Provider<MembershipRepository> membershipRepositoryProvider;

    private Provider<AppEventsWsClient> appEventsWsClientProvider;

    /**
     * Field assignment is split over three initialize methods. SwitchingProvider reads the
     * singleton's fields only inside get(), so the order of assignment does not matter as long as
     * nothing calls get() before all three finish, and nothing in the constructor does.
     */
    private SingletonCImpl(ApplicationContextModule applicationContextModuleParam) {
      this.applicationContextModule = applicationContextModuleParam;
      initialize(applicationContextModuleParam);
      initialize2(applicationContextModuleParam);
      initialize3(applicationContextModuleParam);

    }

    /**
     * Unscoped: builds a new interceptor on each call. Its only caller is the OkHttpClient case,
     * which is cached, so one interceptor exists per graph.
     */
    private AuthInterceptor authInterceptor() {
      return new AuthInterceptor(authStoreProvider.get());
    }

    /**
     * Also unscoped, and called only from the cached OkHttpClient case. AccessTokenRefresher
     * depends on AuthStore and Json but not on the OkHttpClient, so building the client does not
     * loop back into itself.
     */
    private TokenRefreshInterceptor tokenRefreshInterceptor() {
      return new TokenRefreshInterceptor(accessTokenRefresherProvider.get());
    }

    @SuppressWarnings("unchecked")
    private void initialize(final ApplicationContextModule applicationContextModuleParam) {
      // Ids do not follow assignment order, e.g. TokenStore is 5 and AuthStore is 4; each id only
      // has to match its case in SwitchingProvider.get().
      this.tokenStoreProvider = DoubleCheck.provider(new SwitchingProvider<TokenStore>(singletonCImpl, 5));
      this.mainTabSelectionProvider = DoubleCheck.provider(new SwitchingProvider<MainTabSelection>(singletonCImpl, 6));
      // AuthStore is assigned after TokenStore and MainTabSelection, but that order is not
      // required here, because no get() runs during assignment.
      this.authStoreProvider = DoubleCheck.provider(new SwitchingProvider<AuthStore>(singletonCImpl, 4));
      this.provideJsonProvider = DoubleCheck.provider(new SwitchingProvider<Json>(singletonCImpl, 8));
      this.accessTokenRefresherProvider = DoubleCheck.provider(new SwitchingProvider<AccessTokenRefresher>(singletonCImpl, 7));
      // The client binding is assigned before Retrofit, though Retrofit's case fetches it only
      // when first asked, so either order would work.
      this.provideOkHttpProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 3));
      this.provideRetrofitProvider = DoubleCheck.provider(new SwitchingProvider<Retrofit>(singletonCImpl, 2));
      this.providePaymentApiProvider = DoubleCheck.provider(new SwitchingProvider<PaymentApi>(singletonCImpl, 1));
      this.localCacheProvider = DoubleCheck.provider(new SwitchingProvider<LocalCache>(singletonCImpl, 9));
      // The graph's first binding, id 0. Its chain reaches down through the API, Retrofit, the
      // HTTP client, both interceptors, AuthStore, TokenStore, Json and LocalCache.
      this.paymentRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<PaymentRepository>(singletonCImpl, 0));
      this.provideIdentityApiProvider = DoubleCheck.provider(new SwitchingProvider<IdentityApi>(singletonCImpl, 12));
      this.identityRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<IdentityRepository>(singletonCImpl, 11));
      this.provideMinorProtectionApiProvider = DoubleCheck.provider(new SwitchingProvider<MinorProtectionApi>(singletonCImpl, 14));
      this.minorProtectionRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<MinorProtectionRepository>(singletonCImpl, 13));
      this.identityStatusStoreProvider = DoubleCheck.provider(new SwitchingProvider<IdentityStatusStore>(singletonCImpl, 10));
      this.provideCosApiProvider = DoubleCheck.provider(new SwitchingProvider<CosApi>(singletonCImpl, 16));
      this.mediaUrlProvider = DoubleCheck.provider(new SwitchingProvider<MediaUrl>(singletonCImpl, 15));
      this.providePushApiProvider = DoubleCheck.provider(new SwitchingProvider<PushApiService>(singletonCImpl, 18));
      // The four vendor channel providers are separate cached singletons. They are also gathered
      // into the set passed to PushChannelRegistry, so the registry holds these same instances.
      this.huaweiPushChannelProvider = DoubleCheck.provider(new SwitchingProvider<HuaweiPushChannelProvider>(singletonCImpl, 20));
      this.honorPushChannelProvider = DoubleCheck.provider(new SwitchingProvider<HonorPushChannelProvider>(singletonCImpl, 21));
      this.vivoPushChannelProvider = DoubleCheck.provider(new SwitchingProvider<VivoPushChannelProvider>(singletonCImpl, 22));
      this.oppoPushChannelProvider = DoubleCheck.provider(new SwitchingProvider<OppoPushChannelProvider>(singletonCImpl, 23));
      this.pushChannelRegistryProvider = DoubleCheck.provider(new SwitchingProvider<PushChannelRegistry>(singletonCImpl, 19));
      this.vivoLauncherBadgeProvider = DoubleCheck.provider(new SwitchingProvider<VivoLauncherBadge>(singletonCImpl, 24));
      // The CsApi provider is assigned in the first method and its repository in the second;
      // splitting across methods has no effect on behaviour.
      this.provideCsApiProvider = DoubleCheck.provider(new SwitchingProvider<CsApi>(singletonCImpl, 27));
    }

    @SuppressWarnings("unchecked")
    private void initialize2(final ApplicationContextModule applicationContextModuleParam) {
      this.csRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<CsRepository>(singletonCImpl, 26));
      this.rtcClientProvider = DoubleCheck.provider(new SwitchingProvider<RtcClient>(singletonCImpl, 28));
      this.provideMusicApiProvider = DoubleCheck.provider(new SwitchingProvider<MusicApi>(singletonCImpl, 30));
      this.bGMPlayerProvider = DoubleCheck.provider(new SwitchingProvider<BGMPlayer>(singletonCImpl, 29));
      this.mirrorVoicePlayerProvider = DoubleCheck.provider(new SwitchingProvider<MirrorVoicePlayer>(singletonCImpl, 31));
      this.advisorStoreProvider = DoubleCheck.provider(new SwitchingProvider<AdvisorStore>(singletonCImpl, 32));
      // CallController is assigned before PushManager here. PushManager receives only a Lazy
      // wrapper around this provider, so building PushManager does not build CallController.
      this.callControllerProvider = DoubleCheck.provider(new SwitchingProvider<CallController>(singletonCImpl, 25));
      this.pushManagerProvider = DoubleCheck.provider(new SwitchingProvider<PushManager>(singletonCImpl, 17));
      this.provideAuthApiProvider = DoubleCheck.provider(new SwitchingProvider<AuthApi>(singletonCImpl, 34));
      this.authRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<AuthRepository>(singletonCImpl, 33));
      this.tabBarVisibilityProvider = DoubleCheck.provider(new SwitchingProvider<TabBarVisibility>(singletonCImpl, 35));
      this.provideAgentApiProvider = DoubleCheck.provider(new SwitchingProvider<AgentApi>(singletonCImpl, 37));
      this.agentRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<AgentRepository>(singletonCImpl, 36));
      this.provideProfileApiProvider = DoubleCheck.provider(new SwitchingProvider<ProfileApi>(singletonCImpl, 39));
      this.profileRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<ProfileRepository>(singletonCImpl, 38));
      this.diaryCacheStoreProvider = DoubleCheck.provider(new SwitchingProvider<DiaryCacheStore>(singletonCImpl, 40));
      this.provideDiaryApiProvider = DoubleCheck.provider(new SwitchingProvider<DiaryApi>(singletonCImpl, 42));
      // The database provider is cached, so diaryBodyDao() always reads DAOs from one database
      // instance per graph.
      this.provideDiaryBodyDatabaseProvider = DoubleCheck.provider(new SwitchingProvider<DiaryBodyDatabase>(singletonCImpl, 44));
      this.diaryBodyStoreProvider = DoubleCheck.provider(new SwitchingProvider<DiaryBodyStore>(singletonCImpl, 43));
      this.diaryBodySyncerProvider = DoubleCheck.provider(new SwitchingProvider<DiaryBodySyncer>(singletonCImpl, 45));
      // DiaryRepository is assigned after its body store and syncer, but each is built only when
      // first requested.
      this.diaryRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<DiaryRepository>(singletonCImpl, 41));
      this.diaryCreateStoreProvider = DoubleCheck.provider(new SwitchingProvider<DiaryCreateStore>(singletonCImpl, 46));
      this.mirrorReportResumeServiceProvider = DoubleCheck.provider(new SwitchingProvider<MirrorReportResumeService>(singletonCImpl, 47));
      this.provideUploadApiProvider = DoubleCheck.provider(new SwitchingProvider<UploadApi>(singletonCImpl, 49));
      this.uploadRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<UploadRepository>(singletonCImpl, 48));
    }

    @SuppressWarnings("unchecked")
    private void initialize3(final ApplicationContextModule applicationContextModuleParam) {
      // Remaining bindings; like the other two methods this only assigns fields.
      this.networkMonitorProvider = DoubleCheck.provider(new SwitchingProvider<NetworkMonitor>(singletonCImpl, 50));
      this.mirrorSemanticServiceProvider = DoubleCheck.provider(new SwitchingProvider<MirrorSemanticService>(singletonCImpl, 51));
      this.provideInviteApiProvider = DoubleCheck.provider(new SwitchingProvider<InviteApi>(singletonCImpl, 53));
      this.inviteRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<InviteRepository>(singletonCImpl, 52));
      this.actionGuideBadgeProvider = DoubleCheck.provider(new SwitchingProvider<ActionGuideBadge>(singletonCImpl, 54));
      this.provideMembershipApiProvider = DoubleCheck.provider(new SwitchingProvider<MembershipApi>(singletonCImpl, 56));
      this.membershipRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<MembershipRepository>(singletonCImpl, 55));
      // AppEventsWsClient is reached from RootViewModel's constructor, as case 18 in the ViewModel
      // switch.
      this.appEventsWsClientProvider = DoubleCheck.provider(new SwitchingProvider<AppEventsWsClient>(singletonCImpl, 57));
    }

    /**
     * The application has no injected fields here, so calling this has no effect.
     */
    @Override
    public void injectEmoNoteApplication(EmoNoteApplication emoNoteApplication) {
    }

    /**
     * Example of a first call: paymentRepositoryProvider.get() runs case 0, which needs PaymentApi
     * (1), then Retrofit (2), then OkHttpClient (3). That pulls AuthStore (4) with TokenStore (5)
     * and MainTabSelection (6), then AccessTokenRefresher (7) with Json (8), and finally
     * LocalCache (9). Later calls return the cached repository without building anything.
     */
    @Override
    public PaymentRepository getPaymentRepo() {
      return paymentRepositoryProvider.get();
    }

    /**
     * The only route to IdentityStatusStore in this graph, since no other binding takes it. It
     * shares IdentityRepository and MinorProtectionRepository with the ViewModels that use them.
     */
    @Override
    public IdentityStatusStore identityStatusStore() {
      return identityStatusStoreProvider.get();
    }

    /**
     * The only route to MediaUrl here. It is built from CosApi, which shares the one Retrofit
     * instance.
     */
    @Override
    public MediaUrl mediaUrl() {
      return mediaUrlProvider.get();
    }

    /**
     * Returns the same PushManager that the activities and message services receive.
     */
    @Override
    public PushManager pushManager() {
      return pushManagerProvider.get();
    }

    @Override
    public AuthStore authStore() {
      return authStoreProvider.get();
    }

    @Override
    public MirrorVoicePlayer getMirrorVoicePlayer() {
      // Same instance passed into CallController, so playback controlled through this accessor and
      // through calls acts on one player.
      return mirrorVoicePlayerProvider.get();
    }

    @Override
    public AdvisorStore advisorStore() {
      // Same AdvisorStore that CallController is built with.
      return advisorStoreProvider.get();
    }

    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      // An empty immutable set, so no binding in this graph contributes to that setting.
      return ImmutableSet.<Boolean>of();
    }

    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      // Each call gives a new builder; every retained component built from it reads this
      // singleton's providers.
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      // Each service gets its own ServiceCImpl, but all of them share this singleton.
      return new ServiceCBuilder(singletonCImpl);
    }

    /**
     * Unscoped: builds a new client per call. Its only caller is the CallController case, which is
     * cached. It shares the one OkHttpClient, interceptors included, and the TokenStore with
     * AppEventsWsClient.
     */
    private CustomerWsClient customerWsClient() {
      return new CustomerWsClient(provideOkHttpProvider.get(), tokenStoreProvider.get());
    }

    /**
     * Unscoped: asks the cached database for a DAO on each call. Its only caller is the cached
     * DiaryBodyStore case.
     */
    private DiaryBodyDao diaryBodyDao() {
      return DiaryBodyDatabaseModule_ProvideDiaryBodyDaoFactory.provideDiaryBodyDao(provideDiaryBodyDatabaseProvider.get());
    }

    /**
     * ImmutableSet keeps insertion order, so the registry iterates the providers in the listed
     * order. The four instances are distinct, so the set holds four entries. Its only caller is
     * the cached PushChannelRegistry case.
     */
    private Set<PushChannelProvider> setOfPushChannelProvider() {
      return ImmutableSet.<PushChannelProvider>of(huaweiPushChannelProvider.get(), honorPushChannelProvider.get(), vivoPushChannelProvider.get(), oppoPushChannelProvider.get());
    }

    /**
     * Switch provider for all 58 singleton bindings, ids 0 to 57. Each case reads its dependencies
     * through the singleton's cached providers, so the first get() of a deep binding builds
     * everything beneath it in turn.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        // Java evaluates constructor arguments left to right, so a case's dependencies are built
        // in argument order. In DiaryRepository, for example, DiaryBodyStore is built before
        // DiaryBodySyncer asks for it.
        switch (id) {
          case 0: // com.torsabex.emonote.core.payment.PaymentRepository 
          return (T) new PaymentRepository(singletonCImpl.providePaymentApiProvider.get(), singletonCImpl.localCacheProvider.get(), singletonCImpl.authStoreProvider.get());

          case 1: // com.torsabex.emonote.core.payment.PaymentApi 
          return (T) ApiModule_ProvidePaymentApiFactory.providePaymentApi(singletonCImpl.provideRetrofitProvider.get());

          case 2: // retrofit2.Retrofit 
          // Retrofit is built from the shared client and Json. Every ApiModule factory below takes
          // this one Retrofit, so every API interface shares the same client and interceptors.
          return (T) NetworkModule_ProvideRetrofitFactory.provideRetrofit(singletonCImpl.provideOkHttpProvider.get(), singletonCImpl.provideJsonProvider.get());

          case 3: // okhttp3.OkHttpClient 
          // The client gets the auth and token-refresh interceptors. Every Retrofit-created API
          // and both websocket clients share this one client.
          return (T) NetworkModule_ProvideOkHttpFactory.provideOkHttp(singletonCImpl.authInterceptor(), singletonCImpl.tokenRefreshInterceptor());

          case 4: // com.torsabex.emonote.core.auth.AuthStore 
          // AuthStore is built from TokenStore and MainTabSelection. Both interceptors,
          // LocalCache, PushManager and several repositories then receive this one instance.
          return (T) new AuthStore(singletonCImpl.tokenStoreProvider.get(), singletonCImpl.mainTabSelectionProvider.get());

          case 5: // com.torsabex.emonote.core.storage.TokenStore 
          // Gets the application Context from the module; provideContext is called anew in every
          // case that needs it, but the value comes from the same module.
          return (T) new TokenStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 6: // com.torsabex.emonote.feature.main.MainTabSelection 
          return (T) new MainTabSelection();

          case 7: // com.torsabex.emonote.core.network.AccessTokenRefresher 
          // Shares AuthStore and Json with the rest of the graph; it is reached only through
          // tokenRefreshInterceptor() when the HTTP client is first built.
          return (T) new AccessTokenRefresher(singletonCImpl.authStoreProvider.get(), singletonCImpl.provideJsonProvider.get());

          case 8: // kotlinx.serialization.json.Json 
          return (T) NetworkModule_ProvideJsonFactory.provideJson();

          case 9: // com.torsabex.emonote.core.storage.LocalCache 
          // LocalCache is used by PaymentRepository, AdvisorStore, DiaryCacheStore,
          // DiaryCreateStore and ActionGuideBadge, all sharing one instance.
          return (T) new LocalCache(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.authStoreProvider.get(), singletonCImpl.provideJsonProvider.get());

          case 10: // com.torsabex.emonote.core.identity.IdentityStatusStore 
          // Both repositories come from cached providers, so they are the same objects the
          // diary-writing and settings ViewModels receive.
          return (T) new IdentityStatusStore(singletonCImpl.identityRepositoryProvider.get(), singletonCImpl.minorProtectionRepositoryProvider.get());

          case 11: // com.torsabex.emonote.core.identity.IdentityRepository 
          return (T) new IdentityRepository(singletonCImpl.provideIdentityApiProvider.get());

          case 12: // com.torsabex.emonote.core.identity.IdentityApi 
          return (T) ApiModule_ProvideIdentityApiFactory.provideIdentityApi(singletonCImpl.provideRetrofitProvider.get());

          case 13: // com.torsabex.emonote.core.identity.MinorProtectionRepository 
          return (T) new MinorProtectionRepository(singletonCImpl.provideMinorProtectionApiProvider.get());

          case 14: // com.torsabex.emonote.core.identity.MinorProtectionApi 
          return (T) ApiModule_ProvideMinorProtectionApiFactory.provideMinorProtectionApi(singletonCImpl.provideRetrofitProvider.get());

          case 15: // com.torsabex.emonote.core.network.MediaUrl 
          return (T) new MediaUrl(singletonCImpl.provideCosApiProvider.get());

          case 16: // com.torsabex.emonote.core.network.CosApi 
          return (T) ApiModule_ProvideCosApiFactory.provideCosApi(singletonCImpl.provideRetrofitProvider.get());

          case 17: // com.torsabex.emonote.core.push.PushManager 
          // CallController is passed as DoubleCheck.lazy, so constructing PushManager leaves
          // CallController unbuilt until PushManager first calls get() on the Lazy, which then
          // returns the shared singleton.
          return (T) new PushManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.authStoreProvider.get(), singletonCImpl.providePushApiProvider.get(), singletonCImpl.pushChannelRegistryProvider.get(), singletonCImpl.vivoLauncherBadgeProvider.get(), singletonCImpl.mainTabSelectionProvider.get(), DoubleCheck.lazy(singletonCImpl.callControllerProvider));

          case 18: // com.torsabex.emonote.core.push.PushApiService 
          return (T) ApiModule_ProvidePushApiFactory.providePushApi(singletonCImpl.provideRetrofitProvider.get());

          case 19: // com.torsabex.emonote.core.push.PushChannelRegistry 
          // The registry receives the application Context and the four vendor providers as one
          // immutable set.
          return (T) new PushChannelRegistry(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.setOfPushChannelProvider());

          case 20: // com.torsabex.emonote.core.push.vendor.HuaweiPushChannelProvider 
          return (T) new HuaweiPushChannelProvider();

          case 21: // com.torsabex.emonote.core.push.vendor.HonorPushChannelProvider 
          return (T) new HonorPushChannelProvider();

          case 22: // com.torsabex.emonote.core.push.vendor.VivoPushChannelProvider 
          return (T) new VivoPushChannelProvider();

          case 23: // com.torsabex.emonote.core.push.vendor.OppoPushChannelProvider 
          return (T) new OppoPushChannelProvider();

          case 24: // com.torsabex.emonote.core.push.VivoLauncherBadge 
          return (T) new VivoLauncherBadge(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 25: // com.torsabex.emonote.feature.service.CallController 
          // Uses customerWsClient(), which builds a new websocket client; since this case is
          // cached, CallController keeps that single client.
          return (T) new CallController(singletonCImpl.csRepositoryProvider.get(), singletonCImpl.customerWsClient(), singletonCImpl.rtcClientProvider.get(), singletonCImpl.bGMPlayerProvider.get(), singletonCImpl.mirrorVoicePlayerProvider.get(), singletonCImpl.advisorStoreProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 26: // com.torsabex.emonote.feature.service.data.CsRepository 
          return (T) new CsRepository(singletonCImpl.provideCsApiProvider.get());

          case 27: // com.torsabex.emonote.feature.service.data.CsApi 
          return (T) ApiModule_ProvideCsApiFactory.provideCsApi(singletonCImpl.provideRetrofitProvider.get());

          case 28: // com.torsabex.emonote.feature.service.RtcClient 
          return (T) new RtcClient(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 29: // com.torsabex.emonote.feature.common.BGMPlayer 
          return (T) new BGMPlayer(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideMusicApiProvider.get());

          case 30: // com.torsabex.emonote.feature.common.MusicApi 
          return (T) ApiModule_ProvideMusicApiFactory.provideMusicApi(singletonCImpl.provideRetrofitProvider.get());

          case 31: // com.torsabex.emonote.feature.mirror.MirrorVoicePlayer 
          return (T) new MirrorVoicePlayer(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 32: // com.torsabex.emonote.feature.service.AdvisorStore 
          // AdvisorStore shares CsRepository and LocalCache with CallController and
          // AdvisorDetailViewModel.
          return (T) new AdvisorStore(singletonCImpl.csRepositoryProvider.get(), singletonCImpl.localCacheProvider.get());

          case 33: // com.torsabex.emonote.feature.auth.data.AuthRepository 
          // AuthRepository uses AuthStore, the same store that feeds the auth interceptor on the
          // HTTP client.
          return (T) new AuthRepository(singletonCImpl.provideAuthApiProvider.get(), singletonCImpl.authStoreProvider.get());

          case 34: // com.torsabex.emonote.feature.auth.data.AuthApi 
          return (T) ApiModule_ProvideAuthApiFactory.provideAuthApi(singletonCImpl.provideRetrofitProvider.get());

          case 35: // com.torsabex.emonote.feature.main.TabBarVisibility 
          return (T) new TabBarVisibility();

          case 36: // com.torsabex.emonote.feature.profile.data.AgentRepository 
          return (T) new AgentRepository(singletonCImpl.provideAgentApiProvider.get());

          case 37: // com.torsabex.emonote.feature.profile.data.AgentApi 
          return (T) ApiModule_ProvideAgentApiFactory.provideAgentApi(singletonCImpl.provideRetrofitProvider.get());

          case 38: // com.torsabex.emonote.feature.profile.data.ProfileRepository 
          return (T) new ProfileRepository(singletonCImpl.provideProfileApiProvider.get());

          case 39: // com.torsabex.emonote.feature.profile.data.ProfileApi 
          return (T) ApiModule_ProvideProfileApiFactory.provideProfileApi(singletonCImpl.provideRetrofitProvider.get());

          case 40: // com.torsabex.emonote.feature.diary.data.DiaryCacheStore 
          return (T) new DiaryCacheStore(singletonCImpl.localCacheProvider.get());

          case 41: // com.torsabex.emonote.feature.diary.data.DiaryRepository 
          // Building DiaryRepository pulls in DiaryBodyStore (case 43) and DiaryBodySyncer (case
          // 45). The syncer receives the same cached DiaryBodyStore and DiaryCacheStore, so
          // repository and syncer work on one store.
          return (T) new DiaryRepository(singletonCImpl.provideDiaryApiProvider.get(), singletonCImpl.diaryCacheStoreProvider.get(), singletonCImpl.diaryBodyStoreProvider.get(), singletonCImpl.diaryBodySyncerProvider.get(), singletonCImpl.provideJsonProvider.get());

          case 42: // com.torsabex.emonote.feature.diary.data.DiaryApi 
          return (T) ApiModule_ProvideDiaryApiFactory.provideDiaryApi(singletonCImpl.provideRetrofitProvider.get());

          case 43: // com.torsabex.emonote.feature.diary.data.DiaryBodyStore 
          // Gets a DAO from the cached database through diaryBodyDao(), plus the shared AuthStore
          // and DiaryCacheStore.
          return (T) new DiaryBodyStore(singletonCImpl.diaryBodyDao(), singletonCImpl.authStoreProvider.get(), singletonCImpl.diaryCacheStoreProvider.get());

          case 44: // com.torsabex.emonote.feature.diary.data.DiaryBodyDatabase 
          // Opens the database with the application Context; DoubleCheck ensures it is created
          // once per graph.
          return (T) DiaryBodyDatabaseModule_ProvideDiaryBodyDatabaseFactory.provideDiaryBodyDatabase(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 45: // com.torsabex.emonote.feature.diary.data.DiaryBodySyncer 
          // Shares DiaryApi and both stores with DiaryRepository. If the syncer is requested
          // first, its DiaryBodyStore argument builds the store and then the repository reuses it.
          return (T) new DiaryBodySyncer(singletonCImpl.provideDiaryApiProvider.get(), singletonCImpl.diaryBodyStoreProvider.get(), singletonCImpl.diaryCacheStoreProvider.get());

          case 46: // com.torsabex.emonote.feature.diary.data.DiaryCreateStore 
          return (T) new DiaryCreateStore(singletonCImpl.localCacheProvider.get());

          case 47: // com.torsabex.emonote.feature.mirror.MirrorReportResumeService 
          // Built from the shared DiaryRepository; DiaryDetailViewModel and RootViewModel both
          // receive this one instance.
          return (T) new MirrorReportResumeService(singletonCImpl.diaryRepositoryProvider.get(), singletonCImpl.authStoreProvider.get());

          case 48: // com.torsabex.emonote.core.network.UploadRepository 
          return (T) new UploadRepository(singletonCImpl.provideUploadApiProvider.get());

          case 49: // com.torsabex.emonote.core.network.UploadApi 
          return (T) ApiModule_ProvideUploadApiFactory.provideUploadApi(singletonCImpl.provideRetrofitProvider.get());

          case 50: // com.torsabex.emonote.core.network.NetworkMonitor 
          return (T) new NetworkMonitor(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 51: // com.torsabex.emonote.feature.diary.MirrorSemanticService 
          // Depends only on DiaryRepository; DiaryWriteViewModel is its consumer in this graph.
          return (T) new MirrorSemanticService(singletonCImpl.diaryRepositoryProvider.get());

          case 52: // com.torsabex.emonote.feature.invite.data.InviteRepository 
          return (T) new InviteRepository(singletonCImpl.provideInviteApiProvider.get());

          case 53: // com.torsabex.emonote.feature.invite.data.InviteApi 
          return (T) ApiModule_ProvideInviteApiFactory.provideInviteApi(singletonCImpl.provideRetrofitProvider.get());

          case 54: // com.torsabex.emonote.feature.common.ActionGuideBadge 
          // Shares LocalCache with the other cache-backed stores; MainViewModel and
          // ProfileViewModel get the same badge instance.
          return (T) new ActionGuideBadge(singletonCImpl.localCacheProvider.get());

          case 55: // com.torsabex.emonote.feature.profile.data.MembershipRepository 
          return (T) new MembershipRepository(singletonCImpl.provideMembershipApiProvider.get());

          case 56: // com.torsabex.emonote.feature.profile.data.MembershipApi 
          return (T) ApiModule_ProvideMembershipApiFactory.provideMembershipApi(singletonCImpl.provideRetrofitProvider.get());

          case 57: // com.torsabex.emonote.core.events.AppEventsWsClient 
          // Uses the same OkHttpClient as Retrofit and the same TokenStore that AuthStore wraps.
          return (T) new AppEventsWsClient(singletonCImpl.provideOkHttpProvider.get(), singletonCImpl.tokenStoreProvider.get());

          // Any id without a case, such as one added to an initialize method but not here, fails
          // with AssertionError on first get().
          default: throw new AssertionError(id);
        }
      }
    }
  }
}
